package com.obviro.netview.social.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obviro.common.binder.Factory;
import com.obviro.netview.social.dto.FriendDTO;
import com.obviro.netview.user.OnlineUser;
import com.obviro.nva.social.chat.ChatService;
import com.obviro.nva.social.chat.model.ChatSession;
import com.obviro.synergy.dm.social.IChatMessage;
import com.obviro.synergy.dm.social.IChatStatus;

import java.util.List;

import org.junit.Test;

import standin.Host;

/**
 * Walks two users through ChatService: friend lookup, exchanging entries inside faces requests,
 * reading a session's history oldest first, and going online through updateOnlineState and
 * updateStatus.
 */
public class ChatServiceTest {

	@Test
	public void friendsTalkOldestFirstAndGoOnline() throws Exception {
		Host.boot();
		Host.deploy();
		ChatService chat = Factory.getInstance(ChatService.class);
		long ann = Host.addUser("ann", "pw", "Ann", "Lee", "User");
		long bob = Host.addUser("bob", "pw", "Bob", "Ray", "User");
		assertEquals("Ann Lee", ((FriendDTO) chat.getFriend(ann)).getFullName());
		assertFalse(((FriendDTO) chat.getFriend(ann)).isOnline());
		assertNull(chat.getFriend(-1));
		Host.faces(ann, 0, "58", () -> chat.addEntry(bob, "hi"));
		Host.faces(bob, 0, "58", () -> chat.addEntry(ann, "hello"));
		ChatSession session = new ChatSession(ann, bob);
		@SuppressWarnings("unchecked")
		List<IChatMessage> entries = (List<IChatMessage>) Host.faces(ann, 0, "58", () -> chat.getEntries(session)).result;
		assertEquals(2, entries.size());
		// Entries come back oldest first, the reverse of the newest-first persistence query.
		assertEquals(ann + " hi", entries.get(0).getFromUserId() + " " + entries.get(0).getContent());
		assertEquals(bob + " hello", entries.get(1).getFromUserId() + " " + entries.get(1).getContent());
		assertFalse(session.isNew);
		// After the first read the session is no longer new, and a second read outside a request
		// returns null.
		assertNull(chat.getEntries(session));

		// Updating the online state must mark ann online and add her to OnlineUser's user set.
		assertTrue(chat.updateOnlineState(chat.getCurrentStatus(ann)).isOnline());
		assertTrue(OnlineUser.getInstance().getUsers().contains(ann));
		assertTrue(((FriendDTO) chat.getFriend(ann)).isOnline());
		IChatStatus expired = chat.getCurrentStatus(bob);
		expired.setOnline(true);
		// A stored status whose modified date has expired reads offline even with the flag set;
		// updateStatus must renew it so that it reads online.
		assertFalse(expired.isOnline());
		assertTrue(chat.updateStatus(expired).isOnline());
	}
}
