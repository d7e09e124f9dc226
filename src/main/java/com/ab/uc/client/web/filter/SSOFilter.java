/*
 * Guards requests the handler marks for checking by requiring a client ticket issued by
 * LoginSuccessFilter: the "__ct__" cookie names a session attribute holding the ClientTicket. A
 * valid ticket lets the request through, and one close to expiry is first refreshed with the user
 * center. A missing, expired or unrefreshable ticket sends the request to UCClient.checkTicket
 * instead of the chain. Requests carrying an auth code pass through untouched so that the code can
 * be exchanged for a ticket. init must run first.
 */
package com.ab.uc.client.web.filter;

import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.RefreshClientTicketDto;
import com.ab.uc.client.web.service.ConnectionException;
import com.ab.uc.client.web.service.UCClient;
import com.ab.uc.client.web.service.UCException;

import java.io.IOException;
import java.util.Date;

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

public class SSOFilter implements Filter{
	private static final Logger log = Logger.getLogger(SSOFilter.class);
	/**
	 * Seconds before expiry at which a ticket is refreshed. It is multiplied by 1000L for
	 * millisecond comparisons.
	 */
	private static final int CLIENT_TICKET_REFRESH_INTERVAL = 600;
    private String SSOServerUrl;
	private String clientNo;
	private String clientKey;
	private SSOHandler ssoHandler;
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;
        
        String clientTicket = getClientTicket(request);
        // Exempt requests, and requests coming back from the SSO server with an auth code, skip
        // the ticket check.
        if(!ssoHandler.needCheck(req, res) || req.getParameter(Constants.AUTH_CODE_KEY)!=null)
        {
            chain.doFilter(req, res);
            return;
        }
        
		// The cookie alone is not enough: the session must also hold a ClientTicket under the
		// cookie's value, so a cookie whose session lacks that attribute falls to the else branch.
		if (clientTicket != null && request.getSession().getAttribute(clientTicket) != null) { //拥有ClientTicket
                ClientTicket ct = (ClientTicket) request.getSession().getAttribute(clientTicket);
                Date expireTime = ct.getExpireTime();
                Date now = new Date();
                // Example: if the ticket expires 300 s from now, this test fails and now + 600000
                // ms exceeds expiry, so the ticket is refreshed. If it expires 900 s from now,
                // neither test holds and the request passes unchanged.
                if(now.getTime()>expireTime.getTime()) //已经过期
                {
                    // Clearing the cookie before calling checkTicket makes the browser drop the
                    // stale ticket along with this response.
                    clearClientTicket((HttpServletResponse)res);
                    UCClient.getInstance(SSOServerUrl).checkTicket(clientNo,SSOServerUrl,request,(HttpServletResponse)res);
                    return;
                }
                else if(now.getTime()+CLIENT_TICKET_REFRESH_INTERVAL*1000L>expireTime.getTime()) //即将过期，刷新ticket
                {
                    RefreshClientTicketDto dto = new RefreshClientTicketDto();
                    dto.setClientNo(clientNo);
                    dto.setClientKey(clientKey);
                    dto.setTicket(ct.getTicket());
                    try {
                        ct = UCClient.getInstance(SSOServerUrl).refreshClientTicket(dto);
                        // A null result means the server returned no new ticket, and it is handled
                        // like an expired one.
                        if(ct==null)
                        {
                            clearClientTicket((HttpServletResponse)res);
                            UCClient.getInstance(SSOServerUrl).checkTicket(clientNo,SSOServerUrl,request,(HttpServletResponse)res);
                            return;
                        }
                        else
                        {
                            // The refreshed ticket is stored under the old cookie value. The
                            // cookie itself does not change, and later lookups find the new
                            // expiry.
                            request.getSession().setAttribute(clientTicket,ct);
                        }
                    } catch (UCException e) {
                        // A rejected or unreachable refresh routes to checkTicket rather than
                        // letting the nearly expired ticket through.
                        log.error("can't refresh the client ticket",e);
                        UCClient.getInstance(SSOServerUrl).checkTicket(clientNo,SSOServerUrl,request,(HttpServletResponse)res);
                        return;
                    }catch (ConnectionException e) {
                        log.error("can't refresh the client ticket",e);
                        UCClient.getInstance(SSOServerUrl).checkTicket(clientNo,SSOServerUrl,request,(HttpServletResponse)res);
                        return;
                    }

                }
                chain.doFilter(req, res);
                return;
        }
        else //没有获取到client ticket
        {
            // Reached when there is no cookie, or a cookie with no matching session attribute.
            clearClientTicket((HttpServletResponse)res);
            UCClient.getInstance(SSOServerUrl).checkTicket(clientNo,SSOServerUrl,request,(HttpServletResponse)res);
            return;
        }
	}

	@Override
	public void init(FilterConfig fc) throws ServletException {
        // Same setup as LoginSuccessFilter.init, so each filter builds its own handler instance
        // from the same context parameter.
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
        SSOServerUrl = fc.getServletContext().getInitParameter(Constants.SSO_SERVER_URL);
        clientKey = fc.getServletContext().getInitParameter(Constants.CLIENT_KEY);
	}

	@Override
	public void destroy() {
	}
	
	private String getClientTicket(HttpServletRequest request)
    {
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request has no cookies, hence the check.
        if(cookies!=null)
        	for(Cookie cookie:cookies)
        	{
            	if(cookie.getName().equals(Constants.CLIENT_TICKET_COOKIE_KEY))
            	    return cookie.getValue();
        	}
        return null;
    }
	
	/**
	 * Deletes the ticket cookie. Max age 0 tells the browser to drop it, and path "/" must match
	 * the path the cookie was issued with, or the browser keeps the original.
	 */
	private void clearClientTicket(HttpServletResponse response)
    {
        Cookie cookie = new Cookie(Constants.CLIENT_TICKET_COOKIE_KEY,null);
        cookie.setMaxAge(0);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

}
