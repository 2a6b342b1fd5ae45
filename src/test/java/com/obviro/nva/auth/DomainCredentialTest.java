/*
 * Checks that domain and credential writes made through the auth provider reach storage, reading
 * them back through the app auth service. A domain needs at least one server. Add and update store
 * the password. A domain that still has a user cannot be removed. A completed removal survives the
 * shutdown hook.
 */
package com.obviro.nva.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obviro.common.binder.Factory;
import com.obviro.nva.portal.events.DataModelShutdownInvoker;
import com.obviro.synergy.DataTestSupport;
import com.obviro.synergy.dm.auth.IAppAuthService;

import org.junit.Test;

public class DomainCredentialTest {

	@Test
	public void domainsAndCredentialsGoThroughTheUnitOfWork() throws Exception {
		DataTestSupport.start();
		IAuthProvider provider = Factory.getInstance(IAuthProvider.class);
		IAppAuthService service = Factory.getInstance(IAppAuthService.class);
		try {
			// A domain with no servers is refused with DomainException.
			provider.addDomain(new ServerDomain(0, "No servers"));
			fail("a domain without servers was added");
		} catch (DomainException expected) {
		}
		ServerDomain domain = new ServerDomain(0, "Main");
		domain.addServer(new ApplicationServer(0, "10.0.0.1"));
		long id = provider.addDomain(domain);

		// add() changes the loaded instance and commits without save().
		IAuthentication auth = UserAuthentication.create(id, 21, "carl", "carlPw", new String[] { "10.0.0.1" }, "Main");
		provider.add(auth);
		assertEquals("carlPw", service.findCredForUser(id, 21).getPassword());
		provider.update(UserAuthentication.create(id, 21, "carl", "newPw", new String[] { "10.0.0.1" }, "Main"));
		assertEquals("newPw", service.findCredForUser(id, 21).getPassword());
		assertEquals("newPw", provider.getAuthenticationForUser(21).get(0).getPassword());

		// Removal fails while user 21 still holds a credential on the domain, and the domain
		// record is left in place.
		try {
			provider.removeDomain(provider.getDomain(id));
			fail("a domain with users was removed");
		} catch (DomainException expected) {
		}
		assertNotNull(service.findInstanceById(id));
		// Only once the credential is gone can the domain be removed.
		provider.remove(auth);
		assertFalse(provider.hasAuthentication(21));
		provider.removeDomain(provider.getDomain(id));
		// Drops uncommitted work: the removal must have been committed.
		new DataModelShutdownInvoker().portalDestroy();
		assertNull(service.findInstanceById(id));
	}
}
