/*
 * Checks the faces phase listeners that the application deploys. During a rendered request they
 * replace a missing, stale or foreign permission checker and principal with those of the request
 * user. They also add the session keep-alive script once per signed-in user within a time window.
 * A listener added after deploy records the bound principal and the checker's user id at render
 * time.
 */
package com.obviro.netview.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.liferay.portal.security.auth.PrincipalThreadLocal;
import com.liferay.portal.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.service.UserLocalServiceUtil;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import org.evmevik.liferayadapter.PermissionCheckerWrapper;
import org.evmevik.liferayadapter.PermissionThreadLocal;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

public class FacesListenersTest {

	/**
	 * Written by the test listener after RENDER_RESPONSE and read by the tests.
	 */
	static String rendered;

	@BeforeClass
	public static void deploy() throws Exception {
		Host.boot();
		Host.deploy();
		Host.hooks(Host.PHASE_LISTENERS).add(new PhaseListener() {
			public void afterPhase(PhaseEvent event) {
				rendered = bound();
			}

			public void beforePhase(PhaseEvent event) {
			}

			public PhaseId getPhaseId() {
				return PhaseId.RENDER_RESPONSE;
			}
		});
	}

	static String bound() {
		return PrincipalThreadLocal.getName() + " " + PermissionThreadLocal.getPermissionChecker().getUserId();
	}

	static PermissionCheckerWrapper checker(long userId) throws Exception {
		return new PermissionCheckerWrapper(PermissionCheckerFactoryUtil.create(UserLocalServiceUtil.getUser(userId)));
	}

	static void render(long userId, PermissionCheckerWrapper checker, String principal) throws Exception {
		// The callback plants the given checker and principal inside the request, so the deployed
		// listeners must correct them before rendering ends.
		Host.faces(userId, 0, "58", () -> {
			PermissionThreadLocal.setPermissionChecker(checker);
			PrincipalThreadLocal.setName(principal);
			return null;
		});
	}

	@Test
	public void missingStaleAndOtherUsersCheckersAndPrincipalsAreReplaced() throws Exception {
		long hal = Host.addUser("hal", "pw", "Hal", "H");
		long admin = Host.userId("admin");
		assertEquals(hal + " " + hal, Host.faces(hal, 0, "58", FacesListenersTest::bound).result);
		render(hal, checker(admin), String.valueOf(admin));
		assertEquals(hal + " " + hal, rendered);

		long gone = Host.addUser("gone", "pw", "Gone", "G");
		PermissionCheckerWrapper stale = checker(gone);
		UserLocalServiceUtil.deleteUser(gone);
		// With no signed-in user, a checker built for a deleted user must fall back to the
		// company's default user id, and the principal stays null.
		render(0, stale, null);
		assertEquals("null " + UserLocalServiceUtil.getDefaultUserId(Host.companyId()), rendered);
		// With no request user, a checker for an existing user is kept.
		render(0, checker(admin), null);
		assertEquals("null " + admin, rendered);
	}

	@Test
	public void theKeepAliveScriptIsAddedOncePerSignedInUser() throws Exception {
		long ida = Host.addUser("ida", "pw", "Ida", "I");
		long jon = Host.addUser("jon", "pw", "Jon", "J");
		assertEquals("Liferay.Session.extend();", script(ida));
		assertNull(script(ida));
		assertEquals("Liferay.Session.extend();", script(jon));
		assertNull(script(0));
		// The two 31-second waits show that after 31 seconds a repeat for the same user is still
		// withheld, and after 62 seconds it is sent again.
		Thread.sleep(31000);
		assertNull(script(ida));
		Thread.sleep(31000);
		assertEquals("Liferay.Session.extend();", script(ida));
	}

	static Object script(long userId) throws Exception {
		return Host.faces(userId, 0, "58", null).getRequestMap().get("icesoft_javascript_request_key_7698193");
	}
}
