package com.ab.uc.client.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.StringJoiner;

/**
 * Runs the UC stand-in from stubs/ as the README starts it, where web.xml points, and talks HTTP to it
 * and to the app without following redirects.
 */
public final class UCStandIn implements AutoCloseable {

	public static final String URL = "http://localhost:8090";
	public static final String CLIENT_NO = "demo-client";
	public static final String CLIENT_KEY = "demo-key";

	private final Process process;

	public UCStandIn(int ticketSeconds) throws IOException {
		// Runs the source file directly, which needs a JDK 11 or later and the project root as
		// working directory.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UCServer.java",
				"8090", CLIENT_NO, CLIENT_KEY, String.valueOf(ticketSeconds)).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("UC stand-in listening")) {
			process.destroy();
			throw new IOException("the UC stand-in did not start: " + line);
		}
	}

	/** Signs the user in at the stand-in's sign-in page and returns the auth code it hands back. */
	public static String authCode(String user) throws IOException {
		String location = get(URL + "/v2/check_ticket?clientNo=" + CLIENT_NO + "&redirectUrl="
				+ URLEncoder.encode("http://localhost/", "UTF-8") + "&user=" + user, null).getHeaderField("Location");
		return location.substring(location.indexOf("a_code=") + "a_code=".length());
	}

	public static HttpURLConnection get(String url, String cookies) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (cookies != null) {
			connection.setRequestProperty("Cookie", cookies);
		}
		return connection;
	}

	/** The name=value pairs of the cookies a response sets, as a Cookie header. */
	public static String cookies(HttpURLConnection connection) {
		StringJoiner jar = new StringJoiner("; ");
		for (String cookie : connection.getHeaderFields().getOrDefault("Set-Cookie", Collections.<String>emptyList())) {
			jar.add(cookie.split(";")[0]);
		}
		return jar.toString();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
