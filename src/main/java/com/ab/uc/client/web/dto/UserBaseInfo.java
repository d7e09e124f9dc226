/*
 * The user name that getUserInfo returns for a ticket.
 */
package com.ab.uc.client.web.dto;

public class UserBaseInfo {
	
	private String userName;

	public String getUserName() {
		return userName;
	}

}
