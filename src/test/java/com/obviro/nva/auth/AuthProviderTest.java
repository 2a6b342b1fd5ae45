/*
 * Checks the auth provider against a booted and deployed host. Each test registers server domains
 * through the provider. It stores credentials for each domain either through the app auth service
 * followed by a unit-of-work commit, or directly through provider.add. It then reads them back,
 * often inside faces requests run as a chosen user on portlet 58. The provider is kept in a static
 * field set once in the class setup, so domains and credentials created by one test stay visible
 * to the others.
 */
package com.obviro.nva.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obviro.common.binder.Factory;
import com.obviro.common.domain.IUnitOfWork;
import com.obviro.nva.portal.model.UserModel;
import com.obviro.nva.portlet.IAuthPortletUser;
import com.obviro.synergy.dm.auth.IAppAuthService;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

public class AuthProviderTest {

	/**
	 * Assigned once in start() and shared by every test in the class.
	 */
	static IAuthProvider provider;

	@BeforeClass
	public static void start() throws Exception {
		// The host is booted and deployed before the provider is looked up from Factory.
		Host.boot();
		Host.deploy();
		provider = Factory.getInstance(IAuthProvider.class);
	}

	static long domain(String name, String... servers) throws Exception {
		ServerDomain d = new ServerDomain(0, name);
		for (String s : servers) {
			d.addServer(new ApplicationServer(0, s));
		}
		return provider.addDomain(d);
	}

	@Test
	public void credentialsOfTheRequestUser() throws Exception {
		long ann = Host.addUser("ann", "pw", "Ann", "Lee", "User");
		long a = domain("A", "10.0.0.1", "10.0.0.2");
		long b = domain("B", "10.0.0.3");
		IAppAuthService service = Factory.getInstance(IAppAuthService.class);
		// These service writes are committed before any provider read. User 999999 gets
		// credentials on A here and on B through provider.add below, and that pair is what makes
		// it multi-domain.
		service.updateUser(a, ann, "annA", "pwA");
		service.updateUser(b, ann, "annB", "pwB");
		service.updateUser(a, 999999, "ghost", "pw");
		Factory.getInstance(IUnitOfWork.class).commit();
		provider.add(UserAuthentication.create(b, 999999, "ghost", "pw", "10.0.0.3", "B"));
		assertTrue(provider.isMultiDomain(999999));
		// Inside a request as the first user, there are two credentials, on A and B. After B's
		// credential is removed only one is left, so the user is no longer multi-domain and
		// getDomain(-1) resolves to domain A.
		Host.faces(ann, 0, "58", () -> {
			assertTrue(provider.isMultiDomain());
			List<IAuthentication> auths = provider.getAuthentication();
			assertEquals(2, auths.size());
			IAuthentication onA = provider.getAuthentication(a);
			assertEquals("annA", onA.getUser());
			assertEquals("10.0.0.2", onA.getServers()[1]);
			assertEquals("A", onA.getInstanceName());
			provider.remove(provider.getAuthentication(b));
			assertFalse(provider.isMultiDomain());
			assertEquals("A", provider.getDomain(-1).getDomainName());
			return null;
		});
		// Read outside any request: domain A lists one user, whose UserModel carries the A login,
		// although a credential for id 999999 was also stored on A.
		List<IAuthPortletUser> users = provider.getUsersForDomain(a);
		assertEquals(1, users.size());
		assertEquals("annA", ((UserModel) users.get(0)).rcName);
		// The admin has no stored credentials, so the list lookup gives null and getDomain(-1)
		// throws DomainException rather than returning a domain.
		Host.faces(Host.userId("admin"), 0, "58", () -> {
			assertNull(provider.getAuthentication());
			try {
				provider.getDomain(-1);
				fail("a user without credentials has a first domain");
			} catch (DomainException expected) {
			}
			return null;
		});
		// With user id 0, both the list and per-domain lookups return null and hasAuthentication
		// is false.
		Host.faces(0, 0, "58", () -> {
			assertNull(provider.getAuthentication());
			assertNull(provider.getAuthentication(a));
			assertFalse(provider.hasAuthentication());
			return null;
		});
	}

	@Test
	public void oneDomainReadFirstLeavesTheOthersListed() throws Exception {
		long bo = Host.addUser("bo", "pw", "Bo", "Ray", "User");
		long west = domain("West Grid", "10.0.2.1");
		long east = domain("East Grid", "10.0.2.2");
		IAppAuthService service = Factory.getInstance(IAppAuthService.class);
		service.updateUser(west, bo, "boW", "pwW");
		service.updateUser(east, bo, "boE", "pwE");
		Factory.getInstance(IUnitOfWork.class).commit();
		Host.faces(bo, 0, "58", () -> {
			assertEquals("boW", provider.getAuthentication(west).getUser());
			assertEquals(2, provider.getAuthentication().size());
			assertTrue(provider.isMultiDomain());
			return null;
		});
	}

	@Test
	public void standAloneWhenTheAppServerIsSet() {
		// The static field is cleared before each isStandAlone check so the second answer reflects
		// the property just set. The property is then cleared again so other tests see no app
		// server address.
		LiferayAuthProvider.IS_OWARE = null;
		assertFalse(provider.isStandAlone());
		LiferayAuthProvider.IS_OWARE = null;
		Host.setProperty("oware.appserver.ip", "10.0.0.9");
		assertTrue(provider.isStandAlone());
		Host.setProperty("oware.appserver.ip", null);
	}

	@Test
	public void domainsAreListedAndUpdatedAndTheLocalProviderKeepsThem() throws Exception {
		// A credential added straight to the provider is found by user id and reports the domain
		// name passed to create.
		long id = domain("C", "10.0.1.1");
		provider.add(UserAuthentication.create(id, 777, "u", "p", "10.0.1.1", "C"));
		assertEquals("C", provider.getAuthenticationForUser(777).get(0).getInstanceName());
		ServerDomain changed = new ServerDomain(id, "C2");
		changed.addServer(new ApplicationServer(0, "10.0.1.2"));
		changed.addServer(new ApplicationServer(1, "10.0.1.3"));
		provider.updateDomain(changed);
		ServerDomain c = provider.getDomain(id);
		assertEquals("C2", c.getDomainName());
		assertEquals("10.0.1.2", c.getDefaultAddress());
		assertEquals(2, c.getServers().size());
		assertEquals("C2 10.0.1.3", provider.getAuthenticationForUser(777).get(0).getInstanceName() + " "
				+ provider.getAuthenticationForUser(777).get(0).getServers()[1]);
		// An unknown id fails with DomainException on read and on update alike.
		try {
			provider.getDomain(424242);
			fail("a missing domain was found");
		} catch (DomainException expected) {
		}
		try {
			provider.updateDomain(new ServerDomain(424242, "none"));
			fail("a missing domain was updated");
		} catch (DomainException expected) {
		}
		int count = provider.getSystemDomains().size();
		assertTrue(provider.getSystemDomains().stream().anyMatch(d -> d.getDomainName().equals("C2")));
		// The local provider answers addDomain with -2. After its removeDomain call, its system
		// domain count still equals the count read while C2 was present.
		LocalLiferayAuthProvider local = Factory.getInstance(LocalLiferayAuthProvider.class);
		assertEquals(-2, local.addDomain(changed));
		local.removeDomain(c);
		assertEquals(count, local.getSystemDomains().size());
	}
}
