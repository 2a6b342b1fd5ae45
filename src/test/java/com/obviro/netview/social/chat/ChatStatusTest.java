package com.obviro.netview.social.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obviro.common.binder.Factory;
import com.obviro.synergy.DataTestSupport;
import com.obviro.synergy.dm.social.IChatMessage;
import com.obviro.synergy.dm.social.IChatPersistenceService;
import com.obviro.synergy.dm.social.IChatStatus;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests chat presence and conversation order after DataTestSupport.start, using a directly
 * constructed ChatServiceImpl and the bound persistence service.
 */
public class ChatStatusTest {

	@BeforeClass
	public static void start() throws Exception {
		DataTestSupport.start();
	}

	@Test
	public void forcedStatusRoundTripsAndExpires() {
		ChatServiceImpl chat = new ChatServiceImpl();
		assertFalse(chat.getCurrentStatus(31).isOnline());
		// forceStatus switches a user's status on and off, and each later getCurrentStatus must
		// reflect the change.
		chat.forceStatus(31, true);
		assertTrue(chat.getCurrentStatus(31).isOnline());
		chat.forceStatus(31, false);
		assertFalse(chat.getCurrentStatus(31).isOnline());

		IChatStatus status = chat.getCurrentStatus(32);
		status.setOnline(true);
		// Storing a status whose expiry passed a second ago shows that the online flag alone does
		// not make a user read online.
		status.setModifiedDate(System.currentTimeMillis() - 1000);
		Factory.getInstance(IChatPersistenceService.class).updateStatus(status);
		assertFalse(chat.getCurrentStatus(32).isOnline());
	}

	@Test
	public void newestMessagesOfTheConversationComeFirst() {
		IChatPersistenceService service = Factory.getInstance(IChatPersistenceService.class);
		service.addMessage(41, 42, "a");
		service.addMessage(42, 41, "b");
		service.addMessage(41, 43, "other");
		service.addMessage(41, 42, "c");
		// Messages a, b and c pass between 41 and 42 while "other" goes to 43; with max 2, the
		// newest two come back, c then b.
		List<IChatMessage> messages = service.findMessages(42, 41, 2);
		assertEquals(2, messages.size());
		assertEquals("c", messages.get(0).getContent());
		assertEquals("b", messages.get(1).getContent());
	}
}
