/*
 * Checked exception that BridgeAppToWebServlet catches around its SSO handler's login-success call
 * and answers with an invalidated-ticket failure; each constructor passes its arguments unchanged
 * to the matching Exception constructor.
 */
package com.ab.uc.client.web.filter.exception;

public class LoginCallbackException extends Exception {

	public LoginCallbackException() {
		super();
	}
	public LoginCallbackException(String message) {
		super(message);
	}
		 
		 public LoginCallbackException(Throwable cause) {
		     super(cause);
		 }
		 
		 public LoginCallbackException(String message, Throwable cause) {
		     super(message, cause);
		 }
		 
		 public LoginCallbackException(String message, Throwable cause,
		         boolean enableSuppression,
		         boolean writableStackTrace) {
		     super(message, cause, enableSuppression, writableStackTrace);
		 }

}
