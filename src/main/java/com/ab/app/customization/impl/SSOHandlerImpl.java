package com.ab.app.customization.impl;

import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.ab.uc.client.web.filter.Constants;
import com.ab.uc.client.web.filter.SSOHandler;
import com.ab.uc.client.web.filter.exception.LoginCallbackException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SSOHandlerImpl implements SSOHandler {
    @Override
    public boolean needCheck(ServletRequest req, ServletResponse res) {
       return false;
    }

    @Override
    public void onTokenCheckFailed(ServletRequest req, ServletResponse res,
                                   Constants.TOKEN_CHECK_FAILED_CODE failedCode) {

    }

    @Override
    public void onLoginSuccess(ServletRequest req, ServletResponse res, ClientTicket clientTicket, UserBaseInfo userInfo) throws LoginCallbackException {

    }
}
