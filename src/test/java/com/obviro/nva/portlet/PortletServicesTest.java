/*
 * Checks the portlet-side services IPortlet, IPortletUser and ISystemPortlet, each fetched from
 * Factory inside Host.faces, which runs a callable in a faces request for a given user, page and
 * portlet. deploy registers PORTLET with the title "Acme" and creates joe with an organization. It
 * also adds one page to joe's personal site and one to the organization's site, while home is the
 * default page. Getter results are gathered into lists so that one assertion covers many fields.
 */
package com.obviro.nva.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obviro.common.binder.Factory;
import com.obviro.netview.user.OnlineUser;
import com.obviro.netview.user.SystemPortlet;
import com.liferay.portal.service.GroupLocalServiceUtil;
import com.liferay.portal.service.LayoutLocalServiceUtil;
import com.liferay.portal.service.PortletLocalServiceUtil;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portlet.PortletPreferencesFactoryUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

public class PortletServicesTest {

	private static final String PORTLET = "101_WAR_netview";
	private static long admin, joe, home, joePage, orgPage, orgGroupId;

	@BeforeClass
	public static void deploy() throws Exception {
		Host.boot();
		Host.deploy();
		Host.registerPortlet(PORTLET, "Acme", false);
		admin = Host.userId("admin");
		joe = Host.addUser("joe", "pw", "Joe", "Doe", "User");
		orgGroupId = GroupLocalServiceUtil.getOrganizationGroup(Host.companyId(), Host.addOrganization("Acme Org", true, joe)).getGroupId();
		home = Host.defaultPlid();
		joePage = page(GroupLocalServiceUtil.getUserGroup(Host.companyId(), joe).getGroupId());
		orgPage = page(orgGroupId);
	}

	/**
	 * Adds a public layout (privateLayout false) at /page to the group as admin and returns its
	 * plid.
	 */
	private static long page(long groupId) throws Exception {
		return LayoutLocalServiceUtil.addLayout(admin, groupId, false, 0, "Page", "Page", "", "portlet", false, "/page", new ServiceContext()).getPlid();
	}

	/**
	 * The getters must be called inside the callable, since they read the current faces request;
	 * only the callable's result is returned.
	 */
	private static Object faces(long userId, long plid, Callable<?> work) throws Exception {
		return Host.faces(userId, plid, PORTLET, work).result;
	}

	private static Object owner(long userId, long plid) throws Exception {
		return faces(userId, plid, () -> Factory.getInstance(IPortlet.class).isOwner());
	}

	/**
	 * Eleven values in fixed order; the roles are reduced to their count, or null. Positions 8 to
	 * 10 are isAdmin, the group ids and the primary group.
	 */
	private static List<?> user(long userId) throws Exception {
		return (List<?>) faces(userId, home, () -> {
			IPortletUser u = Factory.getInstance(IPortletUser.class);
			return Arrays.asList(u.getUserId(), u.getScreenName(), u.getFullName(), u.getEmailAddress(), u.getLastLoginDate(),
					u.isActive(), u.isLockout(), u.getRoles() == null ? null : u.getRoles().size(), u.isAdmin(), u.getGroupIds(),
					u.getPrimaryGroupId());
		});
	}

	@Test
	public void portletTitleOwnerAndEditMode() throws Exception {
		Object result = faces(admin, home, () -> {
			IPortlet p = Factory.getInstance(IPortlet.class);
			p.setPortletTitle("Renamed");
			boolean before = p.isEditModeAvailable();
			p.setEditModeURL("/edit");
			return Arrays.asList(p.getPortletTitle(), p.isOwner(), before, p.isEditModeAvailable());
		});
		// The title still reads "Acme" after setPortletTitle, since the setter writes the layout's
		// title preference, checked below. Edit mode becomes available once an edit URL is set,
		// which is stored as the portlet's editPageURL init parameter.
		assertEquals(Arrays.asList("Acme", false, false, true), result);
		assertEquals("Renamed", PortletPreferencesFactoryUtil.getLayoutPortletSetup(LayoutLocalServiceUtil.getLayout(home), PORTLET)
				.getValue("portletSetupTitle_en_US", null));
		assertEquals("/edit", PortletLocalServiceUtil.getPortletById(Host.companyId(), PORTLET).getInitParams()
				.get("com.icesoft.faces.portlet.editPageURL"));
	}

	@Test
	public void ownerIsThePersonalSiteUserOrTheOrganizationAdmin() throws Exception {
		// The owner of a personal-site page is its user only. On the organization page admin is
		// the owner and member joe is not, and user 0 owns nothing.
		assertEquals(true, owner(joe, joePage));
		assertEquals(false, owner(admin, joePage));
		assertEquals(true, owner(admin, orgPage));
		assertEquals(false, owner(joe, orgPage));
		assertEquals(false, owner(0, home));
	}

	@Test
	public void portletUserOfTheRequest() throws Exception {
		Set<Long> guest = Collections.singleton(Host.guestGroupId());
		// For joe: no last login yet, two roles, not an admin, only the guest group, and the
		// organization's group as primary.
		assertEquals(Arrays.asList(joe, "joe", "Joe Doe", "joe@liferay.com", null, true, false, 2, false, guest, orgGroupId), user(joe));
		// For admin only isAdmin, the groups and the primary group (0L) are compared.
		assertEquals(Arrays.asList(true, guest, 0L), user(admin).subList(8, 11));
	}

	@Test
	public void portletUserFallsBackWithoutAUser() throws Exception {
		String invalid = "invalid context";
		// Without a user each value falls back: -1 for the ids, "invalid context" for the texts,
		// null roles and an empty group set.
		assertEquals(Arrays.asList(-1L, invalid, invalid, invalid, null, true, false, null, false, Collections.emptySet(), -1L), user(0));
	}

	@Test
	public void systemPortletsRegisterRemoveAndGiveURLs() throws Exception {
		ISystemPortlet s = Factory.getInstance(ISystemPortlet.class);
		s.registerPortlet(PORTLET, true);
		s.registerPortlet(PORTLET, false);
		// After two registrations of the same id the set contains an entry equal to
		// SystemPortlet.get(PORTLET, true), and a single removePortlet empties it.
		assertTrue(OnlineUser.getInstance().getSystemPortlets().contains(SystemPortlet.get(PORTLET, true)));
		Object urls = faces(admin, home, () -> Arrays.asList(s.getPortletURL(101), s.getPortletURL(101, "a=1", "b=2"), s.getPortletURL("58", "x=1")));
		String panel = "/group/control_panel?doAsGroupId=" + Host.guestGroupId() + "&refererPlid=" + home + "&p_p_id=";
		String tail = "&p_p_lifecycle=0&p_p_state=maximized";
		// Every URL opens the control panel as the guest group, with the calling page as referer,
		// in the maximized state; extra parameters are appended in the order given.
		assertEquals(Arrays.asList(panel + PORTLET + tail, panel + PORTLET + tail + "&a=1&b=2", panel + "58" + tail + "&x=1"), urls);
		// Called outside a faces request, this gives null.
		assertNull(s.getPortletURL(PORTLET));
		s.removePortlet(PORTLET);
		assertTrue(OnlineUser.getInstance().getSystemPortlets().isEmpty());
	}
}
