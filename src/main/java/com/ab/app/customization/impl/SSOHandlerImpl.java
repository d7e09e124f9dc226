/*
 * Application SSO hook: requests whose servlet path is "/bridge" are exempt from ticket checks. A
 * failed check is answered with HTTP 401 carrying the failure code's name, and the logged-in
 * user's info is kept in the HTTP session under "userInfo".
 */
package com.ab.app.customization.impl;

import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.ab.uc.client.web.filter.Constants;
import com.ab.uc.client.web.filter.SSOHandler;
import com.ab.uc.client.web.filter.exception.LoginCallbackException;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOHandlerImpl implements SSOHandler {
    @Override
    public boolean needCheck(ServletRequest req, ServletResponse res) {
       // the bridge servlet brings its own ticket
       return !"/bridge".equals(((HttpServletRequest) req).getServletPath());
    }

    @Override
    public void onTokenCheckFailed(ServletRequest req, ServletResponse res,
                                   Constants.TOKEN_CHECK_FAILED_CODE failedCode) {
        try {
            ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED, failedCode.name());
        } catch (IOException e) {
            // The interface method declares no checked exceptions, so an IOException from
            // sendError is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * LoginSuccessFilter calls this before it sets the ticket cookie. getSession() creates a
     * session if none exists yet.
     */
    @Override
    public void onLoginSuccess(ServletRequest req, ServletResponse res, ClientTicket clientTicket, UserBaseInfo userInfo) throws LoginCallbackException {
        ((HttpServletRequest) req).getSession().setAttribute("userInfo", userInfo);
    }
}
