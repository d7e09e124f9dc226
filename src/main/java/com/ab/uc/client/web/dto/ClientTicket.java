/*
 * The ticket and expiry time that sign-in and refresh return.
 */
package com.ab.uc.client.web.dto;

import java.util.Date;

public class ClientTicket {
	
	private String ticket;
	
	private Date expireTime;

	public String getTicket() {
		return ticket;
	}

	public Date getExpireTime() {
		return expireTime;
	}

}
