/*
 * Checked exception carrying the HTTP status and raw response body of a non-200 reply; no message
 * reaches Exception, so getMessage() returns null.
 */
package com.ab.uc.client.web.service;

public class ClientException extends Exception {
	
	private static final long serialVersionUID = 5327080977384192130L;
	
	private int resposneStatus;
	
	private String body;
	
	public ClientException(int resposneStatus,String body){
		this.resposneStatus= resposneStatus;
		this.body = body;
	}

	public int getResposneStatus() {
		return resposneStatus;
	}

	public void setResposneStatus(int resposneStatus) {
		this.resposneStatus = resposneStatus;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

}
