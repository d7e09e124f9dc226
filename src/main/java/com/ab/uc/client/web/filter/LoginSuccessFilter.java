/*
 * Exchanges an SSO auth code for a client ticket when a request carries the "a_code" parameter.
 * The code, client number and key go to the user center through UCClient, and the returned ticket
 * is used to fetch user info. After the handler's onLoginSuccess runs, the ticket is saved as the
 * "__ct__" cookie and as a session attribute keyed by the ticket string, which is the state
 * SSOFilter reads later. The browser is then redirected to the same URL without the code. init
 * must run first to create the handler and read the settings.
 */
package com.ab.uc.client.web.filter;

import com.ab.uc.client.web.dto.ClientAuthDto;
import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.ab.uc.client.web.filter.exception.LoginCallbackException;
import com.ab.uc.client.web.service.ConnectionException;
import com.ab.uc.client.web.service.UCClient;
import com.ab.uc.client.web.service.UCException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LoginSuccessFilter implements Filter{
	private static final Logger log = Logger.getLogger(LoginSuccessFilter.class);
	/**
	 * These three are set in init from context init parameters and are null if a parameter is
	 * absent.
	 */
	private String clientNo;
	private String clientKey;
	private String SSOServerUrl;
	/**
	 * Created reflectively in init. Every doFilter path that sees an auth code uses it, so init
	 * must have succeeded.
	 */
	private SSOHandler ssoHandler;

	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain)
			throws IOException, ServletException {
		// Requests without an auth code skip straight to the rest of the chain.
		if(req.getParameter(Constants.AUTH_CODE_KEY)!=null)
        {
            // FAILED_AUTH_CODE "-1" marks a login the SSO server could not complete, and it takes
            // the else branch.
            if(!req.getParameter(Constants.AUTH_CODE_KEY).equals(Constants.FAILED_AUTH_CODE)){
                ClientAuthDto authDto = new ClientAuthDto();
                authDto.setAuthCode(req.getParameter(Constants.AUTH_CODE_KEY));
                authDto.setClientNo(clientNo);
                authDto.setPassword(clientKey);
                // Stays null only if the try block returned, because each catch sets it.
                Constants.TOKEN_CHECK_FAILED_CODE failedCode = null;
                try
                {
                    // Both calls use the same server URL. A UCException means the code or ticket
                    // was rejected; a ConnectionException means the server could not be reached.
                    ClientTicket ct = UCClient.getInstance(SSOServerUrl).clientAuthForSSO(authDto);
                    UserBaseInfo user = UCClient.getInstance(SSOServerUrl).getUserInfo(ct.getTicket());
                    //登陆成功的回调函数
                    ssoHandler.onLoginSuccess(req, res, ct, user);

                    // Path "/" makes the cookie visible on every path of the host. The session
                    // attribute keyed by the same ticket string is what lets SSOFilter match the
                    // cookie to its ClientTicket.
                    Cookie ctCookie = new Cookie(Constants.CLIENT_TICKET_COOKIE_KEY,ct.getTicket());
                    ctCookie.setPath("/");
                    ((HttpServletResponse)res).addCookie(ctCookie);
                    HttpServletRequest request = ((HttpServletRequest)req);
                    request.getSession().setAttribute(ct.getTicket(), ct);
                    String authCode = req.getParameter(Constants.AUTH_CODE_KEY);

                    String queryString = request.getQueryString();
                    //当前欲访问的URL地址
                    String currentUrl = request.getRequestURL().toString();
                    if(queryString != null && !"".equals(queryString))
                        currentUrl += "?"+queryString;
                    // Strips the auth code from whichever position it holds. With query
                    // "a_code=X&y=1" the first replace gives "?y=1"; with "y=1&a_code=X" the third
                    // gives "?y=1"; with "a_code=X" alone the second leaves the bare URL. The
                    // leading form with "&" must be tried first, because the bare "?a_code=X"
                    // replace would otherwise leave "&y=1" with no "?".
                    currentUrl = currentUrl.replace("?"+Constants.AUTH_CODE_KEY+"="+authCode+"&","?");
                    currentUrl = currentUrl.replace("?"+Constants.AUTH_CODE_KEY+"="+authCode,"");
                    currentUrl = currentUrl.replace("&"+Constants.AUTH_CODE_KEY+"="+authCode,"");

                    ((HttpServletResponse)res).sendRedirect(currentUrl);

                    // The redirect ends the request here, and the chain is not invoked.
                    return;
                }
                catch (UCException e)
                {
                    log.error("Authcode auth failed",e);
                    failedCode = Constants.TOKEN_CHECK_FAILED_CODE.INVALIDATED;
                }
                catch (ConnectionException e)
                {
                    log.error("uc is not reachable",e);
                    failedCode = Constants.TOKEN_CHECK_FAILED_CODE.UNCONNECTED;
                }
                catch (LoginCallbackException e) {
                    e.printStackTrace();
                    failedCode = Constants.TOKEN_CHECK_FAILED_CODE.INVALIDATED;
                }
                // When the handler exempts this request, a failed exchange is not reported and the
                // request continues down the chain as if no auth code had been sent.
                if(ssoHandler.needCheck(req, res))
                {
                    if(failedCode != null)
                        ssoHandler.onTokenCheckFailed(req, res, failedCode);
                    return;
                }
            }
            else{
            	//验证返回无效的token
                ssoHandler.onTokenCheckFailed(req, res, Constants.TOKEN_CHECK_FAILED_CODE.NO_SSO_TOKEN);
                // The failure hook has already run at this point, and exempt requests still
                // continue down the chain afterwards.
                if(ssoHandler.needCheck(req, res))
                    return;
            }
        }
        chain.doFilter(req, res);

	}

	@Override
	public void init(FilterConfig fc) throws ServletException {
        // The handler class is named by a context parameter and needs an accessible no-argument
        // constructor. If the parameter is missing or instantiation fails, the filter does not
        // start and a ServletException is thrown.
        String ssoHandlerClass = fc.getServletContext().getInitParameter(Constants.SSO_HANDLER_KEY);
        if(ssoHandlerClass == null){
            log.error("sso handler class is null");
            throw new ServletException("The '"+Constants.SSO_HANDLER_KEY+"' parameter must be specified in web.xml");
        }
        try {
            ssoHandler = (SSOHandler)Class.forName(ssoHandlerClass).newInstance();
        } catch (InstantiationException e) {
            log.error("Can not init the ssohandler for class:"+ssoHandlerClass,e);
            throw new ServletException("Can not init the ssohandler for class:"+ssoHandlerClass,e);
        } catch (IllegalAccessException e) {
            log.error("Can not init the ssohandler for class:"+ssoHandlerClass,e);
            throw new ServletException("Can not init the ssohandler for class:"+ssoHandlerClass,e);
        } catch (ClassNotFoundException e) {
            log.error("Can not init the ssohandler for class:"+ssoHandlerClass,e);
            throw new ServletException("Can not init the ssohandler for class:"+ssoHandlerClass,e);
        }

        clientNo = fc.getServletContext().getInitParameter(Constants.CLIENT_NO);
        clientKey = fc.getServletContext().getInitParameter(Constants.CLIENT_KEY);
        SSOServerUrl = fc.getServletContext().getInitParameter(Constants.SSO_SERVER_URL);
	}
	
	
	 /**
	  * Returns the value of the first "__ct__" cookie, or null when none of the request's cookies
	  * has that name.
	  */
	 private String getClientTicket(HttpServletRequest request)
	    {
	        Cookie[] cookies = request.getCookies();
	        for(Cookie cookie:cookies)
	        {
	            if(cookie.getName().equals(Constants.CLIENT_TICKET_COOKIE_KEY))
	                return cookie.getValue();
	        }
	        return null;
	    }
}
