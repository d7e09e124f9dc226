/*
 * Servlet that turns an SSO ticket passed in the request into a local login. init loads a
 * configured SSOHandler class by reflection and reads the client number, key and server URL from
 * context parameters. doGet then refreshes the ticket with the user center, fetches the user, lets
 * the handler react, stores the new ticket in a cookie and the session, and redirects to a
 * same-host target. Each failure, and any request without a ticket, ends in the handler's
 * onTokenCheckFailed with a code naming the cause.
 */
package com.ab.uc.client.web.servlet;

import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.RefreshClientTicketDto;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.ab.uc.client.web.filter.Constants;
import com.ab.uc.client.web.filter.LoginSuccessFilter;
import com.ab.uc.client.web.filter.SSOHandler;
import com.ab.uc.client.web.filter.exception.LoginCallbackException;
import com.ab.uc.client.web.service.ConnectionException;
import com.ab.uc.client.web.service.UCClient;
import com.ab.uc.client.web.service.UCException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class BridgeAppToWebServlet extends HttpServlet {

	private static final Logger log = Logger.getLogger(LoginSuccessFilter.class);

	/**
	 * Read in init; these stay null if their context parameters are absent, since only the handler
	 * class is checked.
	 */
	private String clientNo;
	private String clientKey;
	private String SSOServerUrl;
	private SSOHandler ssoHandler;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		// Startup fails when the handler parameter is missing or the class cannot be found or
		// instantiated; newInstance needs an accessible no-argument constructor.
		String ssoHandlerClass = config.getServletContext().getInitParameter(
				Constants.SSO_HANDLER_KEY);
		if (ssoHandlerClass == null) {
			log.error("sso handler class is null");
			throw new ServletException("The '" + Constants.SSO_HANDLER_KEY
					+ "' parameter must be specified in web.xml");
		}
		try {
			ssoHandler = (SSOHandler) Class.forName(ssoHandlerClass)
					.newInstance();
		} catch (InstantiationException e) {
			log.error("Can not init the ssohandler for class:"
					+ ssoHandlerClass, e);
			throw new ServletException("Can not init the ssohandler for class:"
					+ ssoHandlerClass, e);
		} catch (IllegalAccessException e) {
			log.error("Can not init the ssohandler for class:"
					+ ssoHandlerClass, e);
			throw new ServletException("Can not init the ssohandler for class:"
					+ ssoHandlerClass, e);
		} catch (ClassNotFoundException e) {
			log.error("Can not init the ssohandler for class:"
					+ ssoHandlerClass, e);
			throw new ServletException("Can not init the ssohandler for class:"
					+ ssoHandlerClass, e);
		}

		clientNo = config.getServletContext().getInitParameter(
				Constants.CLIENT_NO);
		clientKey = config.getServletContext().getInitParameter(
				Constants.CLIENT_KEY);
		SSOServerUrl = config.getServletContext().getInitParameter(
				Constants.SSO_SERVER_URL);
	}
	

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		String clientTicket = request.getParameter("ticket");
		
		
		
		String redirectUrl = request.getParameter("redirectUrl");
		
		// Without a ticket parameter, control falls through to the NO_SSO_TOKEN failure at the
		// end.
		if(clientTicket!=null){
			try {
				// Carries the client number and key from init plus the incoming ticket; the
				// refreshed ticket it yields is then used for the user lookup.
				RefreshClientTicketDto refreshClientTicketDto=new RefreshClientTicketDto();
				refreshClientTicketDto.setClientKey(clientKey);
				refreshClientTicketDto.setClientNo(clientNo);
				refreshClientTicketDto.setTicket(clientTicket);
				
				// refresh ticket
				ClientTicket ct = UCClient.getInstance(SSOServerUrl)
						.refreshClientTicket(refreshClientTicketDto);
			
				// get user
				UserBaseInfo user = UCClient.getInstance(SSOServerUrl)
						.getUserInfo(ct.getTicket());

				 
				  
				ssoHandler.onLoginSuccess(request, response, ct, user);
				
				// The refreshed ticket in ct, not the incoming parameter, goes into the cookie and
				// the session; path "/" makes the cookie go with requests to every path on this
				// host.
				Cookie ctCookie = new Cookie(Constants.CLIENT_TICKET_COOKIE_KEY,
						ct.getTicket());
				ctCookie.setPath("/");
				response.addCookie(ctCookie);
				// The session stores the ticket object under its own ticket string as key.
				request.getSession().setAttribute(ct.getTicket(), ct);
				
				if (redirectUrl != null) {
					// Decoded before the locality check, so the check sees the exact string later
					// passed to sendRedirect.
					redirectUrl = URLDecoder.decode(redirectUrl,"UTF-8");
				}
				// A missing or off-host target falls back to the application root, e.g. context
				// path "/app" gives "/app/".
				if (redirectUrl == null || !isLocalRedirect(request, redirectUrl)) {
					redirectUrl = request.getContextPath() + "/";
				}
				response.sendRedirect(redirectUrl);
				return;
			} catch (UCException e) {
				// A rejected ticket and a failed login callback both report INVALIDATED, while an
				// unreachable service reports UNCONNECTED.
				log.error("Authcode auth failed", e);
				ssoHandler.onTokenCheckFailed(request, response,
						Constants.TOKEN_CHECK_FAILED_CODE.INVALIDATED);
				return;
			} catch (ConnectionException e) {
				log.error("uc is not reachable", e);
				ssoHandler.onTokenCheckFailed(request, response,
						Constants.TOKEN_CHECK_FAILED_CODE.UNCONNECTED);
				return;
			} catch (LoginCallbackException e) {
				// Among the calls in the try, only the handler's onLoginSuccess can raise this
				// checked exception.
				e.printStackTrace();
				ssoHandler.onTokenCheckFailed(request, response,
						Constants.TOKEN_CHECK_FAILED_CODE.INVALIDATED);
				return;
			}
		}
		
	
		ssoHandler.onTokenCheckFailed(request, response,
				Constants.TOKEN_CHECK_FAILED_CODE.NO_SSO_TOKEN);
		
	}

	/**
	 * A relative reference passes only without an authority, so "/home?x=1" is accepted but
	 * "//other.example/x" is not. An absolute URL must use http or https, with a host equal,
	 * ignoring case, to the request's server name; ports are not compared. Unparseable URLs return
	 * false.
	 */
	private static boolean isLocalRedirect(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url);
			if (!uri.isAbsolute()) {
				return uri.getRawAuthority() == null;
			}
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

 
}
