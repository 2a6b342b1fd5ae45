/*
 * Checks that work can run under another user's identity. PortalService.submitUserCall runs a
 * callable with a given user's principal, permission checker and scope group, returns a future
 * that carries the callable's exception, and leaves the caller's principal alone. DoAsUserThread
 * binds the user around doRun, records success, and unbinds everything afterwards. Both tests use
 * kim, which deploy creates once.
 */
package com.obviro.nva.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.liferay.portal.security.auth.PrincipalThreadLocal;
import com.liferay.portal.security.permission.PermissionThreadLocal;
import com.liferay.portal.service.ServiceContextThreadLocal;
import com.obviro.common.binder.Factory;
import com.obviro.nva.branding.DoAsUserThread;

import java.util.concurrent.ExecutionException;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

public class RunAsUserTest {

	static long kim;
	/**
	 * Static so the anonymous doRun can hand its result back to the test.
	 */
	static String seen;

	@BeforeClass
	public static void deploy() throws Exception {
		Host.boot();
		Host.deploy();
		kim = Host.addUser("kim", "pw", "Kim", "K");
	}

	/**
	 * Gives "name id", for example "10 10" for user 10; it throws NullPointerException when no
	 * checker is bound.
	 */
	static String bound() {
		return PrincipalThreadLocal.getName() + " " + PermissionThreadLocal.getPermissionChecker().getUserId();
	}

	static void assertUnbound() {
		assertNull(PrincipalThreadLocal.getName());
		assertNull(PermissionThreadLocal.getPermissionChecker());
	}

	@Test
	public void aCallSubmittedAsAUserRunsApartAsTheUserInTheGroupAndReportsItsFailure() throws Exception {
		PortalService portal = Factory.getInstance(PortalService.class);
		PrincipalThreadLocal.setName("caller");
		// With kim 10 and guest group 20, the callable must return "10 10 20": the principal, the
		// checker's user and the scope group that was passed.
		assertEquals(kim + " " + kim + " " + Host.guestGroupId(), portal.submitUserCall(kim, Host.guestGroupId(),
				() -> bound() + " " + ServiceContextThreadLocal.getServiceContext().getScopeGroupId()).get());
		try {
			// A null group id is accepted; only the wrapping of the thrown exception in
			// ExecutionException is checked.
			portal.submitUserCall(kim, null, () -> {
				throw new IllegalStateException("refused");
			}).get();
			fail();
		} catch (ExecutionException e) {
			assertEquals("refused", e.getCause().getMessage());
		}
		assertEquals("caller", PrincipalThreadLocal.getName());
		// Cleared so the caller name does not leak into other tests on this thread.
		PrincipalThreadLocal.setName(null);
	}

	@Test
	public void aDoAsUserThreadSeesTheUserAndLeavesNothingBoundEvenOnFailure() {
		DoAsUserThread ok = new DoAsUserThread(kim) {
			protected void doRun() {
				seen = bound();
			}
		};
		// run() is called rather than start(), so doRun executes on this thread and assertUnbound
		// checks this thread's locals.
		ok.run();
		assertTrue(ok.isSuccess());
		assertEquals(kim + " " + kim, seen);
		assertUnbound();
		DoAsUserThread failing = new DoAsUserThread(kim) {
			protected void doRun() {
				throw new IllegalStateException();
			}
		};
		failing.run();
		assertFalse(failing.isSuccess());
		assertUnbound();
	}
}
