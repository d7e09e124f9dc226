/*
 * An error code and description, readable through getters only.
 */
package com.ab.uc.client.web.service;

public class ErrorResponse {
	
	private String code;
	
	private String description;

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

}
