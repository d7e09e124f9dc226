/*
 * Checked exception for a UC failure; the two-string constructor builds the message as "code:
 * description".
 */
package com.ab.uc.client.web.service;

public class UCException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public UCException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public UCException(String code, String description) {
		super(code + ": " + description);
	}

}
