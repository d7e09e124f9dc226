/*
 * Singleton client for the user-center service: it posts JSON to refresh a client ticket or
 * authenticate for SSO, fetches a user's base info by ticket, and redirects the browser to the
 * service's ticket check. Each remote call turns an IOException into ConnectionException and hands
 * a ClientException to exceptionHandler, which throws UCException on every branch. Callers
 * therefore get a parsed object or an exception.
 */
package com.ab.uc.client.web.service;

import com.ab.uc.client.web.dto.ClientAuthDto;
import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.RefreshClientTicketDto;
import com.ab.uc.client.web.dto.UserBaseInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UCClient extends BasicClient{
	
	private UCClient(String serverUrl){
		super(serverUrl);
	}
	
	private static UCClient ucClient;
	
	/**
	 * The first call fixes the server URL; later calls return that same instance whatever
	 * serverUrl they pass.
	 */
	public static UCClient getInstance(String serverUrl){
		if(ucClient == null){
			ucClient = new UCClient(serverUrl);
		}
		return ucClient;
	}
	
   /**
    * 刷新ticket
    * @param refreshClientTicketDto
    * @return
    * @throws UCException
    * @throws ConnectionException
    */
	public ClientTicket refreshClientTicket(RefreshClientTicketDto refreshClientTicketDto) throws UCException,ConnectionException{

		// Date fields in the returned ticket are read through DateDeserializer.
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		try {
			HttpResponse response = post("/v2/refresh_client_ticket",gson.toJson(refreshClientTicketDto));
			return gson.fromJson(response.getBody(), ClientTicket.class);
		} catch (ClientException e) {		
			exceptionHandler(gson,e);			
		} catch (IOException e) {
			throw new ConnectionException("Failed to connect user center:" + e.getMessage(),e);
		}
		// exceptionHandler throws on every branch, so this return is never reached at run time.
		return null;
	}

	public ClientTicket clientAuthForSSO(ClientAuthDto clientAuthDto) throws UCException,ConnectionException {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer()).setDateFormat(DateFormat.LONG);
		gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer()).setDateFormat(DateFormat.LONG);
		Gson gson = gsonBuilder.create();
		try {
			HttpResponse response = post("/v2/client_auth_sso",gson.toJson(clientAuthDto));
			return gson.fromJson(response.getBody(), ClientTicket.class);
		} catch (ClientException e) {
			exceptionHandler(gson,e);	
		} catch (IOException e) {
			throw new ConnectionException("Failed to connect user center:" + e.getMessage(),e);
		}
		return null;
	}
	
	public UserBaseInfo getUserInfo(String clientTicket) throws UCException,ConnectionException {
		Gson gson = new Gson();
		try {
			// The ticket is appended to the path as is, without URL encoding.
			HttpResponse response = get("/v2/getUserBaseInfo/" + clientTicket);
			return gson.fromJson(response.getBody(), UserBaseInfo.class);
		} catch (ClientException e) {
			exceptionHandler(gson,e);
		} catch (IOException e) {
			throw new ConnectionException("Failed to connect user center:" + e.getMessage(),e);
		}
		return null;
	}
	public void checkTicket(String clientNo, String serverUrl, HttpServletRequest request, HttpServletResponse response) {
		// The full current URL, with its query string, is UTF-8 encoded so characters such as ?
		// and & stay inside the single redirectUrl parameter.
		String redirectUrl = request.getRequestURL().toString();
		if(request.getQueryString() != null){
			redirectUrl = redirectUrl+"?"+request.getQueryString();
		}
		try {
			response.sendRedirect(serverUrl + "/v2/check_ticket?clientNo="+ clientNo
					+"&redirectUrl="+URLEncoder.encode(redirectUrl,"UTF-8"));
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();}
		 catch (IOException e) {
			 
			e.printStackTrace();

		}
	}
	
	private void exceptionHandler(Gson gson,ClientException e)throws UCException{
		// 404 and 401 are mapped without reading the body; any other status parses the body as
		// ErrorResponse, so a 500 with a JSON error body becomes UCException(code, description).
		if(e.getResposneStatus() == 404){
			throw new UCException("system error", e);
		}else if(e.getResposneStatus() ==401){
			throw new UCException(String.valueOf(e.getResposneStatus()), "Auth failed");
		}else{
			if(e.getBody()!= null && !e.getBody().equals("")){
				String body = e.getBody();
				ErrorResponse response = gson.fromJson(body, ErrorResponse.class);
				throw new UCException(response.getCode(),response.getDescription());
			}else{
				// ClientException carries no message, so e.getMessage() is null here; the status
				// and body remain reachable through the cause.
				throw new UCException(e.getMessage(),e);
			}	
		}
	}
	
}
