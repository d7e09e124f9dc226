/*
 * Shared keys and fixed values used by both SSO filters: context init parameter names, the ticket
 * cookie name, the auth code request parameter and its failure marker, and the failure codes
 * passed to the handler.
 */
package com.ab.uc.client.web.filter;

public interface Constants {
    String CLIENT_NO="CLIENT_NO";
    String CLIENT_KEY="CLIENT_KEY";
    String SSO_SERVER_URL="SSO_SERVER_URL";

    String CLIENT_TICKET_COOKIE_KEY = "__ct__";
    String AUTH_CODE_KEY = "a_code";
    String FAILED_AUTH_CODE = "-1";
    String SSO_HANDLER_KEY = "SSO_HANDLER";

    public enum TOKEN_CHECK_FAILED_CODE{
        INVALIDATED(1),//当前的token已经失效
        UNCONNECTED(2),//token服务器无法连接
        NO_TOKEN(3),//没有token，需要登录
        NO_SSO_TOKEN(4);//sso服务器上没有token，需要登录

        private int code;

        TOKEN_CHECK_FAILED_CODE(int code){
            this.code = code;
        }
        public int getCode(){
            return code;
        }
    }
}
