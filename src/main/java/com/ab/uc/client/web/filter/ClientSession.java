/*
 * Contract for setting and reading named attribute values in the scope of an HTTP request.
 */
package com.ab.uc.client.web.filter;

import javax.servlet.http.HttpServletRequest;

public interface ClientSession {
	 void setAttribute(HttpServletRequest request,String key,Object value);
	 Object getAttribute(HttpServletRequest request,String key);

}
