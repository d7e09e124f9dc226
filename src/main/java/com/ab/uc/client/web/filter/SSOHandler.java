/*
 * Hooks an application supplies to both SSO filters: which requests need a ticket check, how to
 * answer a failed check, and what to do with a newly authenticated user's ticket and info.
 */
package com.ab.uc.client.web.filter;

import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.ab.uc.client.web.filter.exception.LoginCallbackException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 单点登录接口,提供三个方法
 * 1. needCheck检测是否需要验证身份
 * 2. onTokenCheckFailed验证失败的操作
 * 3. onLoginSuccess, 登录成功之后的操作
 */
public interface SSOHandler {
    boolean needCheck(ServletRequest req, ServletResponse res);// 是否需要验证身份, true: 需要验证, false: 不需要
    void onTokenCheckFailed(ServletRequest req, ServletResponse res, Constants.TOKEN_CHECK_FAILED_CODE failedCode);
    void onLoginSuccess(ServletRequest req, ServletResponse res, ClientTicket clientTicket, UserBaseInfo userInfo) throws LoginCallbackException;
}
