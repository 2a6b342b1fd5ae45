/*
 * Exercises SocialService against a deployed host with three added users, two of whom share the
 * last name Lee. It covers user counts, the friend list seen by the request user, search by name,
 * and sharing an asset as a chat message. The users are created once for the whole class, so the
 * tests share state, and the search test changes one user's status.
 */
package com.obviro.netview.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obviro.common.binder.Factory;
import com.obviro.nva.social.SocialException;
import com.obviro.nva.social.SocialService;
import com.obviro.nva.social.chat.model.IFriend;
import com.obviro.synergy.dm.social.IChatMessage;
import com.obviro.synergy.dm.social.IChatPersistenceService;
import com.obviro.synergy.dm.social.dto.SharedAsset;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.service.UserLocalServiceUtil;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

public class SocialServiceTest {

	static SocialService social;
	static long ann;
	static long bob;
	static long cid;

	@BeforeClass
	public static void start() throws Exception {
		Host.boot();
		Host.deploy();
		social = Factory.getInstance(SocialService.class);
		ann = Host.addUser("ann", "pw", "Ann", "Lee", "User");
		bob = Host.addUser("bob", "pw", "Bob", "Lee", "User");
		cid = Host.addUser("cid", "pw", "Cid", "Moe", "User");
	}

	static String names(List<? extends IFriend> friends) {
		StringBuilder sb = new StringBuilder();
		for (IFriend f : friends) {
			sb.append(sb.length() > 0 ? " " : "").append(f.getFirstName());
		}
		return sb.toString();
	}

	@Test
	public void countsAndFriendsOfTheRequestUser() throws Exception {
		assertEquals(3, social.getAllUsersCount());
		Host.faces(ann, 0, "58", () -> {
			assertEquals(3, social.getScopedUsersCount());
			// The request user is left out of its own friend list, and Admin is included in it.
			assertEquals("Admin Bob Cid", names(social.getAllUsers()));
			Host.setProperty("netview.organizations.enabled", "true");
			try {
				// Turning on the organizations property raises the scoped count to four while the
				// friend list stays the same; the finally block clears the property for other
				// tests.
				assertEquals(4, social.getScopedUsersCount());
				assertEquals("Admin Bob Cid", names(social.getAllUsers()));
			} finally {
				Host.setProperty("netview.organizations.enabled", null);
			}
			assertEquals("Ann", ((IFriend) social.getUser(ann)).getFirstName());
			assertNull(social.getUser(-1));
			return null;
		});
	}

	@Test
	public void searchFindsActiveUsers() throws Exception {
		Host.faces(cid, 0, "58", () -> {
			assertEquals("Ann Bob", names(social.search("lee")));
			assertEquals("", names(social.search("moe")));
			UserLocalServiceUtil.updateStatus(bob, WorkflowConstants.STATUS_PENDING);
			// Setting bob to pending drops him from the results, so search returns only active
			// users.
			assertEquals("Ann", names(social.search("lee")));
			return null;
		});
	}

	@Test
	public void assetsAreSharedFromTheRequestUser() throws Exception {
		Host.faces(ann, 0, "58", () -> {
			social.shareAsset(cid, "Look", new SharedAsset("Plan", "http://x/plan"));
			return null;
		});
		// Reads back the newest message between cid and ann, to confirm that the sender is the
		// request user and that the parts are joined with newlines.
		List<IChatMessage> last = Factory.getInstance(IChatPersistenceService.class).findMessages(cid, ann, 1);
		assertEquals(ann, last.get(0).getFromUserId());
		assertEquals("Look\nPlan\nhttp://x/plan", last.get(0).getContent());
		try {
			// Outside a faces request there is no request user, so sharing must throw
			// SocialException.
			social.shareAsset(cid, "Look", new SharedAsset("Plan", "http://x/plan"));
			fail("shared without a request user");
		} catch (SocialException expected) {
		}
	}
}
