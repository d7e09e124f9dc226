/*
 * Drives the web app end to end: an embedded Jetty serves src/main/webapp on a free port for the
 * whole class, and each test starts a UCStandIn process with its own ticket lifetime in seconds.
 * Every request goes through UCStandIn.get, which does not follow redirects, so each 302 and its
 * Location can be checked. signOn walks the full loop of app redirect, sign-in page and auth-code
 * return, and it returns the Cookie header that carries the __ct__ ticket. The tests cover
 * sign-on, failed codes, refresh, an expired ticket and the /bridge entry, which takes a ticket
 * fetched straight from UCClient.
 */
package com.ab.uc.client.web;

import static com.ab.uc.client.web.UCStandIn.cookies;
import static com.ab.uc.client.web.UCStandIn.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ab.uc.client.web.dto.ClientAuthDto;
import com.ab.uc.client.web.service.UCClient;
import com.ab.uc.client.web.service.UCException;

/** The web app as web.xml joins it, in an embedded Jetty, with the UC stand-in behind it. */
public class SingleSignOnTest {

	/**
	 * The trailing & means a sign-in redirect only matches when more query parameters follow
	 * clientNo.
	 */
	private static final String SIGN_IN_PAGE = UCStandIn.URL + "/v2/check_ticket?clientNo=" + UCStandIn.CLIENT_NO + "&";

	private static Server server;
	private static String app;

	@BeforeClass
	public static void startApp() throws Exception {
		// Port 0 lets the OS pick any free port, which is read back from the first connector once
		// the server has started.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		app = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopApp() throws Exception {
		server.stop();
	}

	@Test
	public void signsOnThroughTheUCServer() throws Exception {
		// Tickets last 1800 seconds here, so none expire during the test; closing the resource
		// stops the process so the next test can start one on port 8090 again.
		try (UCStandIn uc = new UCStandIn(1800)) {
			HttpURLConnection page = get(app + "/", signOn("alice"));
			assertEquals(200, page.getResponseCode());
			assertTrue(new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("signed in"));

			// An a_code that arrives with other parameters must be removed by a redirect that
			// keeps the rest: "/?a_code=X&page=2" becomes "/?page=2".
			HttpURLConnection codeFirst = get(app + "/?a_code=" + UCStandIn.authCode("bob") + "&page=2", null);
			assertEquals(app + "/?page=2", codeFirst.getHeaderField("Location"));
		}
	}

	@Test
	public void failedSignOnAnswers401() throws Exception {
		try (UCStandIn uc = new UCStandIn(1800)) {
			// An a_code of -1 must give NO_SSO_TOKEN, while an unknown code must give INVALIDATED,
			// both with status 401.
			assertFailed(get(app + "/?a_code=-1", null), "NO_SSO_TOKEN");
			assertFailed(get(app + "/?a_code=no-such-code", null), "INVALIDATED");
		}
	}

	@Test
	public void refreshesATicketAboutToExpire() throws Exception {
		// With 300-second tickets, the request below is expected to refresh the ticket; the
		// refresh is detected because the old ticket no longer works at the UC server.
		try (UCStandIn uc = new UCStandIn(300)) {
			String cookies = signOn("carol");
			assertEquals(200, get(app + "/", cookies).getResponseCode());
			// Pulls the __ct__ value from the Cookie header; the value stops at the next ';'.
			Matcher oldTicket = Pattern.compile("__ct__=([^;]+)").matcher(cookies);
			assertTrue(oldTicket.find());
			assertThrows(UCException.class, () -> UCClient.getInstance(UCStandIn.URL).getUserInfo(oldTicket.group(1)));
		}
	}

	@Test
	public void expiredTicketGoesBackToSignIn() throws Exception {
		// Zero-second tickets expire when they are issued; the 5 ms sleep makes sure the clock has
		// passed expireTime before the app checks it.
		try (UCStandIn uc = new UCStandIn(0)) {
			String cookies = signOn("dave");
			Thread.sleep(5);
			HttpURLConnection page = get(app + "/", cookies);
			assertEquals(302, page.getResponseCode());
			assertTrue(page.getHeaderField("Location").startsWith(SIGN_IN_PAGE));
		}
	}

	@Test
	public void bridgeOpensTheAppWithTheMobileAppsTicket() throws Exception {
		try (UCStandIn uc = new UCStandIn(1800)) {
			// The bridge must redirect to the given in-app path and set cookies that then open "/"
			// with status 200.
			HttpURLConnection bridged = get(bridge("erin", "/index.html"), null);
			assertEquals(302, bridged.getResponseCode());
			assertEquals(app + "/index.html", bridged.getHeaderField("Location"));
			assertEquals(200, get(app + "/", cookies(bridged)).getResponseCode());

			// A redirect to another host falls back to the app root, a missing ticket gives 401,
			// no redirectUrl leads to the root, and an unknown ticket gives INVALIDATED.
			assertEquals(app + "/", get(bridge("frank", "http://elsewhere.example/"), null).getHeaderField("Location"));
			assertEquals(401, get(app + "/bridge", null).getResponseCode());
			assertEquals(app + "/", get(bridge("gina", null), null).getHeaderField("Location"));
			assertFailed(get(app + "/bridge?ticket=no-such-ticket", null), "INVALIDATED");
		}
		// The UC process is stopped by now, so the same request must report UNCONNECTED.
		assertFailed(get(app + "/bridge?ticket=no-such-ticket", null), "UNCONNECTED");
	}

	/** Opens the app with no cookie, signs in at the UC server and returns the cookies the app then sets. */
	private static String signOn(String user) throws IOException {
		// A request without a cookie must first redirect to the UC sign-in page.
		HttpURLConnection first = get(app + "/", null);
		assertEquals(302, first.getResponseCode());
		assertTrue(first.getHeaderField("Location").startsWith(SIGN_IN_PAGE));
		// Adding user= submits the sign-in form directly; the UC server answers with a Location
		// back to the app that carries a_code.
		String back = get(first.getHeaderField("Location") + "&user=" + user, null).getHeaderField("Location");
		assertTrue(back.startsWith(app + "/?a_code="));

		// The app must trade the code, set the __ct__ cookie and redirect to the bare root.
		HttpURLConnection login = get(back, null);
		assertEquals(302, login.getResponseCode());
		assertEquals(app + "/", login.getHeaderField("Location"));
		assertTrue(cookies(login).contains("__ct__="));
		return cookies(login);
	}

	/**
	 * Gets a ticket straight from UCClient, using the client key as the password, and passes it to
	 * /bridge; redirectUrl is URL-encoded because it contains ':' and '/'.
	 */
	private static String bridge(String user, String redirectUrl) throws Exception {
		ClientAuthDto auth = new ClientAuthDto();
		auth.setAuthCode(UCStandIn.authCode(user));
		auth.setClientNo(UCStandIn.CLIENT_NO);
		auth.setPassword(UCStandIn.CLIENT_KEY);
		String ticket = UCClient.getInstance(UCStandIn.URL).clientAuthForSSO(auth).getTicket();
		return app + "/bridge?ticket=" + ticket
				+ (redirectUrl == null ? "" : "&redirectUrl=" + URLEncoder.encode(redirectUrl, "UTF-8"));
	}

	/**
	 * The body is read from getErrorStream, because HttpURLConnection throws on getInputStream for
	 * a 4xx status.
	 */
	private static void assertFailed(HttpURLConnection response, String failedCode) throws IOException {
		assertEquals(401, response.getResponseCode());
		assertTrue(new Scanner(response.getErrorStream(), "UTF-8").useDelimiter("\\A").next().contains(failedCode));
	}
}
