/*
 * Holds the auth code, client number and client key that clientAuthForSSO trades for a ticket,
 * with setters but no getters.
 */
package com.ab.uc.client.web.dto;

public class ClientAuthDto {
	
	private String authCode;
	
	private String clientNo;
	
	private String password;

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setClientNo(String clientNo) {
		this.clientNo = clientNo;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
