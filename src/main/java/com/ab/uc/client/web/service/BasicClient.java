/*
 * Thin HTTP client over HttpURLConnection for a JSON service at one base URL. The public get,
 * post, put and delete overloads all funnel into execute, which appends the path to serverUrl,
 * sends the request and returns the body and headers. Any status other than 200 becomes a
 * ClientException holding the status and error body, so subclasses see either a successful
 * response or an exception. The only instance state is the base URL, and each call opens and
 * disconnects its own connection.
 */
package com.ab.uc.client.web.service;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class BasicClient {
	
	/**
	 * Charset for request bodies and responses in execute; getRequestBodyFromFile does not use it.
	 */
	private static String CHARSET ="UTF-8";
	
	private String serverUrl;
	
	protected static final Logger log = Logger.getLogger(BasicClient.class);
	
	public BasicClient(String serverUrl){
		this.serverUrl = serverUrl;
	}
	
	/**
	 * Caller headers are added first, and Connection: close and a JSON Content-Type are then
	 * appended on every request, whatever the caller passed.
	 */
	private HttpResponse execute(String url,Map<String,String> headers,String httpMethod,String body)throws ClientException,IOException{
		HttpURLConnection connection = null;
		try {
			URL addressUrl = new URL(serverUrl+url);
			connection = (HttpURLConnection) addressUrl.openConnection();
			
			connection.setRequestMethod(httpMethod);
			if(headers != null){
				for(Map.Entry<String, String> s: headers.entrySet()){
					connection.addRequestProperty(s.getKey(), s.getValue());
				}		
			}
			connection.addRequestProperty("Connection", "close");
			connection.addRequestProperty("Content-Type", "application/json");
			// Both limits are 60 seconds, given in milliseconds.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			
			if(body != null){
				// bodies may carry client keys, so only the size is logged
				log.debug("request body length:" + body.length());
				final DataOutputStream out = new DataOutputStream(
                        connection.getOutputStream());
                out.write(body.getBytes(Charset.forName(CHARSET)));
                out.flush();
                out.close();

			}
			
			// Only exactly 200 counts as success; a 201 or 204, for example, takes the
			// error-stream branch and ends in a ClientException.
			int responseCode = connection.getResponseCode();
			System.out.println("response code:" + responseCode);
			log.debug("response code:" + responseCode);
			InputStream in = null;
			if(responseCode == 200){
				in = connection.getInputStream();
			}else{
				in = connection.getErrorStream();
			}			
			String line = null;
			String content = "";
			// the error stream is null when the server sent no body
			if(in != null){
				BufferedReader reader = new BufferedReader(new InputStreamReader(in,CHARSET));
				// readLine drops line terminators, so a body "a\nb" arrives as "ab"; JSON still
				// parses the same because raw newlines are only whitespace there.
				while((line=reader.readLine())!=null)
				{
					content += line;
				}
			}
			if(content != null){
				// responses may carry tickets, so only the size is logged
				System.out.println("response content length:" + content.length());
				log.debug("response content length:" + content.length());
			}
			if(responseCode != 200){
				throw new ClientException(responseCode,content);
			}
			HttpResponse response = new HttpResponse();
			response.setBody(content);
			response.setHeaders(connection.getHeaderFields());
			return response;
		} finally{
			// Runs on success and on every exception, so no connection is left open.
			if(connection != null){
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Reads a classpath resource with the platform default charset, joining lines without
	 * separators just as execute does.
	 */
	public String getRequestBodyFromFile(String fileName)throws IOException{
		InputStream in = getClass().getClassLoader().getResourceAsStream(fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = null;
		String content = "";
		while((line=reader.readLine())!=null)
		{
			content += line;
		}
		reader.close();
		return content;
	}
	
	public HttpResponse post(String url,String body)throws ClientException,IOException{
		return post(url,null,body);
	}
	
	public HttpResponse put(String url,String body) throws ClientException,IOException{
		return put(url,null,body);
	}
	
	public HttpResponse delete(String url)throws ClientException,IOException{
		return delete(url,null);
	}
	
	public HttpResponse get(String url)throws ClientException,IOException{
		return get(url,null);
	}
	
	/**
	 * The shorter overloads pass null headers; delete and get never send a body.
	 */
	public HttpResponse post(String url,Map<String,String> headers,String body)throws ClientException,IOException{
		return execute(url,headers,"POST",body);
	}
	
	public HttpResponse put(String url,Map<String,String> headers,String body) throws ClientException,IOException{
		return execute(url,headers,"PUT",body);
	}
	
	public HttpResponse delete(String url,Map<String,String> headers)throws ClientException,IOException{
		return execute(url,headers,"DELETE",null);
	}
	
	public HttpResponse get(String url,Map<String,String> headers)throws ClientException,IOException{
		return execute(url,headers,"GET",null);
	}
}
