/*
 * Drives sign-in through Host and checks what the plug-in's login hooks do. They record the
 * forwarded client address and a login event, and reset terms-of-use agreement when a property
 * demands it. A user without credentials gets one on the first server domain. Issued tokens are
 * accepted, login-fail listeners are notified, and online and chat presence follow sign-in and
 * sign-out. deploy registers Main first, so mainId is the domain users fall back to. It also adds
 * two login-fail listeners, one of which always throws, so the tests show that a throwing listener
 * does not keep the other from being called.
 */
package com.obviro.nva.portal.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.service.OrganizationLocalServiceUtil;
import com.liferay.portal.service.UserLocalServiceUtil;
import com.obviro.common.binder.Factory;
import com.obviro.netview.user.OnlineUser;
import com.obviro.nva.AdapterFactory;
import com.obviro.nva.auth.ApplicationServer;
import com.obviro.nva.auth.IAuthProvider;
import com.obviro.nva.auth.IAuthentication;
import com.obviro.nva.auth.ServerDomain;
import com.obviro.nva.auth.UserAuthentication;
import com.obviro.nva.social.chat.ChatService;
import com.obviro.synergy.dm.auth.IAppAuthService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;
import standin.Web;

public class SignInHooksTest {

	/**
	 * Holds the collecting listener's "id event" strings.
	 */
	static final List<String> failures = new CopyOnWriteArrayList<>();
	static IAuthProvider provider;
	static long mainId;

	@BeforeClass
	public static void deploy() throws Exception {
		Host.boot();
		Host.deploy();
		provider = Factory.getInstance(IAuthProvider.class);
		mainId = provider.addDomain(domain("Main", "10.0.0.1"));
		AdapterFactory.addListener(AdapterFactory.ListenerType.USER_LOGIN_FAIL, (UserLoginFailListener) (id, e) -> {
			throw new IllegalStateException();
		});
		AdapterFactory.addListener(AdapterFactory.ListenerType.USER_LOGIN_FAIL, (UserLoginFailListener) (id, e) -> failures.add(id + " " + e));
	}

	/**
	 * Builds a domain with id 0 and one server at the address; the id to use afterwards is the one
	 * addDomain returns.
	 */
	static ServerDomain domain(String name, String address) {
		ServerDomain d = new ServerDomain(0, name);
		d.addServer(new ApplicationServer(0, address));
		return d;
	}

	/**
	 * Uses a fresh request and response, so no headers or session carry over between calls.
	 */
	static long signIn(String screenName, String password) throws Exception {
		return Host.signIn(Host.request(), Web.response(), screenName, password);
	}

	@Test
	public void signInRecordsTheForwardedAddressKeepsTheEventAndResetsTermsWhenAsked() throws Exception {
		long ann = Host.addUser("ann", "pw", "Ann", "A");
		// Agreed beforehand so that the later sign-in with the property set can show the flag
		// being cleared.
		UserLocalServiceUtil.updateAgreedToTermsOfUse(ann, true);
		HttpServletRequest req = Host.request();
		Web.of(req).headers.put("x-forwarded-for", "10.9.8.7");
		// Read before sign-in because the login event is looked up by user and this session id.
		String session = req.getSession().getId();
		assertEquals(ann, Host.signIn(req, Web.response(), "ann", "pw"));
		assertEquals("10.9.8.7", UserLocalServiceUtil.getUser(ann).getLoginIP());
		assertTrue(UserLocalServiceUtil.getUser(ann).getAgreedToTermsOfUse());
		String event = LoginPostActionListener.getLoginEvent(ann, session).toString();
		assertTrue(event, event.contains("status=SUCCESS, loginDate="));
		assertTrue(event, event.contains("proxyAddress=127.0.0.1, userAddress=10.9.8.7, operType=LINUX, browser=CHROME 120.0"));

		Host.setProperty("force.termsofuse.each.login", "true");
		assertEquals(ann, signIn("ann", "pw"));
		// Cleared right away so the other tests sign in without the reset.
		Host.setProperty("force.termsofuse.each.login", null);
		assertFalse(UserLocalServiceUtil.getUser(ann).getAgreedToTermsOfUse());
	}

	@Test
	public void aUserWithoutCredentialsGetsOneOnTheFirstDomain() throws Exception {
		long bob = Host.addUser("bob", "pw", "Bob", "B");
		assertEquals(bob, signIn("bob", "pw"));
		List<IAuthentication> auths = provider.getAuthenticationForUser(bob);
		assertEquals(1, auths.size());
		IAuthentication a = auths.get(0);
		// The expected string holds the domain id, the name Main, a username equal to the screen
		// name, an empty password (the double space) and the domain's server list.
		assertEquals(mainId + " Main bob  [10.0.0.1]",
				a.getInstanceId() + " " + a.getInstanceName() + " " + a.getUser() + " " + a.getPassword() + " " + Arrays.toString(a.getServers()));
		assertEquals("bob", Factory.getInstance(IAppAuthService.class).findCredForUser(mainId, bob).getUsername());

		long carol = Host.addUser("carol", "pw", "Carol", "C");
		long other = provider.addDomain(domain("Other", "10.0.0.2"));
		// carol already holds a credential on Other, so sign-in must not add one on Main; one
		// entry remains, on Other.
		provider.add(UserAuthentication.create(other, carol, "carl", "x", "10.0.0.2", "Other"));
		assertEquals(carol, signIn("carol", "pw"));
		auths = provider.getAuthenticationForUser(carol);
		assertEquals(1, auths.size());
		assertEquals(other, auths.get(0).getInstanceId());
	}

	@Test
	public void anIssuedTokenSignsItsUserInAndNothingElseDoes() throws Exception {
		long dan = Host.addUser("dan", "pw", "Dan", "D");
		String token = TokenAutoLoginRegistry.issueToken(dan);
		// No screen name or password is needed. Sign-in gives 0 for an unknown token and for a
		// request without one.
		assertEquals(dan, Host.signIn(Host.request("authToken", token), Web.response(), null, null));
		assertEquals(0, Host.signIn(Host.request("authToken", "unknown"), Web.response(), null, null));
		assertEquals(0, Host.signIn(Host.request(), Web.response(), null, null));
	}

	@Test
	public void aWrongPasswordReachesEachLoginFailListenerWithTheAddressOsAndDomain() throws Exception {
		long eve = Host.addUser("eve", "pw", "Eve", "E");
		long admin = Host.userId("admin");
		long org = Host.addOrganization("Eve Org", true, eve, admin);
		HttpServletRequest req = Host.request();
		// Set with no forwarded header, so this address becomes userAddress.
		Web.of(req).remoteAddr = "10.2.2.2";
		assertEquals(0, Host.signIn(req, Web.response(), "eve", "wrong"));
		assertEquals(0, signIn("admin", "wrong"));
		// Both failed sign-ins reached the collecting listener despite the throwing one.
		assertEquals(2, failures.size());
		String domain = "domainId=" + OrganizationLocalServiceUtil.getOrganization(org).getGroupId() + "]";
		// eve's event has status AUTH and, as domainId, the group id of her organization; admin's
		// event below carries domainId=0 and the default address.
		assertTrue(failures.get(0), failures.get(0).matches(eve + " .*status=AUTH.*userAddress=10.2.2.2, operType=LINUX.*" + domain));
		assertTrue(failures.get(1), failures.get(1).matches(admin + " .*userAddress=127.0.0.1.*domainId=0]"));
	}

	@Test
	public void signInAndOutMoveTheUserInAndOutOfOnlineAndChat() throws Exception {
		long fay = Host.addUser("fay", "pw", "Fay", "F");
		ChatService chat = Factory.getInstance(ChatService.class);
		HttpServletRequest req = Host.request();
		assertEquals(fay, Host.signIn(req, Web.response(), "fay", "pw"));
		assertTrue(OnlineUser.getInstance().getUsers().contains(fay));
		assertTrue(chat.getCurrentStatus(fay).isOnline());
		assertNull(LoginPostActionListener.getLoginEvent(fay));
		// Sign-out must undo both registrations: fay leaves the online list and chat reports her
		// offline.
		Host.signOut(req);
		assertFalse(OnlineUser.getInstance().getUsers().contains(fay));
		assertFalse(chat.getCurrentStatus(fay).isOnline());
	}
}
