/*
 * Holds the body and header map of an HTTP response; the body can be read back, but the headers
 * can only be set.
 */
package com.ab.uc.client.web.service;

import java.util.List;
import java.util.Map;

public class HttpResponse {
	
	private String body;
	
	private Map<String, List<String>> headers;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

}
