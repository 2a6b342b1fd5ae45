/*
 * Exercises two plug-in hooks. One is a role listener registered through AdapterFactory that
 * should hear only regular roles. The other is a REVERT_TO_DEFAULTS action hook that is invoked on
 * page requests until it reports success. heard and hookRuns are static so the listener and hook
 * added in deploy can report to the tests. The second test also checks that a signed-in
 * organization member requesting "/" is redirected to the organization's site, under /web while it
 * has only public pages and under /group once it has a private one.
 */
package com.obviro.nva.portal.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.liferay.portal.model.Role;
import com.liferay.portal.model.RoleConstants;
import com.liferay.portal.service.LayoutLocalServiceUtil;
import com.liferay.portal.service.OrganizationLocalServiceUtil;
import com.liferay.portal.service.RoleLocalServiceUtil;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portal.theme.ThemeDisplay;
import com.obviro.nva.AdapterFactory;
import com.obviro.nvcore.app.ActionRunnerType;
import com.obviro.nvcore.config.ActionLoader;
import com.obviro.nvcore.config.NVBeanContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;
import standin.Web;

public class RoleAndServiceHooksTest {

	/**
	 * Each callback is recorded as "verb name description", in arrival order.
	 */
	static final List<String> heard = new CopyOnWriteArrayList<>();
	static final AtomicInteger hookRuns = new AtomicInteger();

	@BeforeClass
	public static void deploy() throws Exception {
		Host.boot();
		Host.deploy();
		AdapterFactory.addListener(AdapterFactory.ListenerType.ROLE_CHANGE, new IRoleChangeListener() {
			public void onRoleCreate(String name, String description) {
				heard.add("create " + name + " " + description);
			}

			public void onRoleChange(String name, String description) {
				heard.add("change " + name + " " + description);
			}

			public void onRoleDelete(String name) {
				heard.add("delete " + name);
			}
		});
		// incrementAndGet gives 1 on the first run, so the predicate returns false; from the
		// second run on it returns true. The test expects the hook to be retried until it succeeds
		// and never run after that.
		NVBeanContext.addActionHook(new ActionLoader(RoleAndServiceHooksTest.class,
				type -> type == ActionRunnerType.REVERT_TO_DEFAULTS && hookRuns.incrementAndGet() > 1, ActionRunnerType.REVERT_TO_DEFAULTS));
	}

	@Test
	public void regularRoleChangesReachTheListenersAndSiteRoleChangesDoNot() throws Exception {
		// The expected names end in 1, the value of TYPE_REGULAR, which shows the site-role round
		// produced no entries.
		for (int type : new int[] {RoleConstants.TYPE_SITE, RoleConstants.TYPE_REGULAR}) {
			Role role = RoleLocalServiceUtil.addRole(Host.userId("admin"), Host.companyId(), "Auditor" + type, null, null, type);
			role.setName("Reviewer" + type);
			role.setDescription("Reads");
			RoleLocalServiceUtil.updateRole(role);
			RoleLocalServiceUtil.deleteRole(role);
		}
		// The null description given to addRole reaches onRoleCreate as an empty string, hence
		// "create Auditor1 " with a trailing space.
		assertEquals("[create Auditor1 , change Reviewer1 Reads, delete Reviewer1]", heard.toString());
	}

	@Test
	public void anOrganizationMembersRootRequestGoesToItsSiteAndActionHooksRunUntilTheySucceed() throws Exception {
		long gus = Host.addUser("gus", "pw", "Gus", "G");
		long org = Host.addOrganization("Gus Org", true, gus);
		HttpServletRequest req = Host.request();
		Host.signIn(req, Web.response(), "gus", "pw");
		// The first request runs the hook once, and it fails.
		assertEquals("/web/gus-org", Host.serve(req, Web.response(), 0, "/"));
		assertEquals(1, hookRuns.get());
		// A request for an explicit page is not redirected (null), yet the home URL still points
		// at the organization site, and the hook now runs a second time and succeeds.
		assertNull(Host.serve(req, Web.response(), 0, "/web/guest/home"));
		assertEquals("/web/gus-org", ((ThemeDisplay) req.getAttribute("THEME_DISPLAY")).getURLHome());
		assertEquals(2, hookRuns.get());
		// The third argument true makes this a private layout, which moves the root redirect from
		// /web to /group.
		LayoutLocalServiceUtil.addLayout(gus, OrganizationLocalServiceUtil.getOrganization(org).getGroupId(), true, 0, "Desk", "", "",
				"portlet", false, "/desk", new ServiceContext());
		assertEquals("/group/gus-org", Host.serve(req, Web.response(), 0, "/"));
		// Still 2, because a hook that has succeeded is not run again.
		assertEquals(2, hookRuns.get());
	}
}
