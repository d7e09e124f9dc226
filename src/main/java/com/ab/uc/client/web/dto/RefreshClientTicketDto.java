/*
 * Holds the client number, client key and current ticket that refreshClientTicket trades for a new
 * ticket, with setters only.
 */
package com.ab.uc.client.web.dto;

public class RefreshClientTicketDto {
	
	private String clientNo;
	
	private String clientKey;
	
	private String ticket;

	public void setClientNo(String clientNo) {
		this.clientNo = clientNo;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

}
