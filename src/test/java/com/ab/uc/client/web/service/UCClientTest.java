/*
 * Tests UCClient directly against a UCStandIn process that is started fresh with 1800-second
 * tickets before each test and stopped after it. One test signs in with an auth code and reads the
 * user, then refreshes the ticket and checks that the new ticket differs, expires later and still
 * names the same user. The other test checks how failures map: a wrong client key or an unknown
 * code gives UCException, and a stopped server gives ConnectionException.
 */
package com.ab.uc.client.web.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ab.uc.client.web.UCStandIn;
import com.ab.uc.client.web.dto.ClientAuthDto;
import com.ab.uc.client.web.dto.ClientTicket;
import com.ab.uc.client.web.dto.RefreshClientTicketDto;

public class UCClientTest {

	private final UCClient client = UCClient.getInstance(UCStandIn.URL);
	private UCStandIn standIn;

	@Before
	public void startStandIn() throws Exception {
		standIn = new UCStandIn(1800);
	}

	@After
	public void stopStandIn() throws Exception {
		standIn.close();
	}

	@Test
	public void signsInReadsTheUserAndRefreshesTheTicket() throws Exception {
		ClientTicket ticket = client.clientAuthForSSO(authDto(UCStandIn.authCode("alice"), UCStandIn.CLIENT_KEY));
		assertEquals("alice", client.getUserInfo(ticket.getTicket()).getUserName());

		// The 5 ms sleep lets the clock move on, so the refreshed expireTime comes out strictly
		// later than the first.
		Thread.sleep(5);
		RefreshClientTicketDto refresh = new RefreshClientTicketDto();
		refresh.setClientNo(UCStandIn.CLIENT_NO);
		refresh.setClientKey(UCStandIn.CLIENT_KEY);
		refresh.setTicket(ticket.getTicket());
		ClientTicket refreshed = client.refreshClientTicket(refresh);
		assertNotEquals(ticket.getTicket(), refreshed.getTicket());
		assertTrue(refreshed.getExpireTime().after(ticket.getExpireTime()));
		assertEquals("alice", client.getUserInfo(refreshed.getTicket()).getUserName());
	}

	@Test
	public void failuresBecomeUCOrConnectionExceptions() throws Exception {
		String code = UCStandIn.authCode("bob");
		UCException wrongKey = assertThrows(UCException.class,
				() -> client.clientAuthForSSO(authDto(code, "wrong-key")));
		// A bad key is expected to show the HTTP status 401 in the message, while an unknown code
		// shows its error code INVALID_AUTH_CODE.
		assertTrue(wrongKey.getMessage().contains("401"));
		UCException unknownCode = assertThrows(UCException.class,
				() -> client.clientAuthForSSO(authDto("no-such-code", UCStandIn.CLIENT_KEY)));
		assertTrue(unknownCode.getMessage().contains("INVALID_AUTH_CODE"));

		// Stopping the process in the middle of the test makes the next call fail to connect;
		// @After then closes it a second time.
		standIn.close();
		assertThrows(ConnectionException.class, () -> client.getUserInfo("any-ticket"));
	}

	private static ClientAuthDto authDto(String authCode, String clientKey) {
		ClientAuthDto dto = new ClientAuthDto();
		dto.setAuthCode(authCode);
		dto.setClientNo(UCStandIn.CLIENT_NO);
		dto.setPassword(clientKey);
		return dto;
	}
}
