/*
 * Checked exception for a UC server that cannot be reached, keeping the cause.
 */
package com.ab.uc.client.web.service;

public class ConnectionException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

}
