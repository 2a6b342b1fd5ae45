/*
 * Exercises the portal service facade on a host booted and deployed once for the class, with one
 * ordinary user created in the class setup. Tests cover users and roles, admin lookup, sudo admin
 * creation, login against stored domain credentials, portal and global preferences, request-bound
 * page and document queries, and site listings. Each result is checked against the portal's own
 * local services. Request-bound calls run inside Host.faces as a given user on a given page, and
 * the same calls outside it see no user or group. The service, company id and user are static, so
 * roles, preferences and passwords set in one test remain for the others.
 */
package com.obviro.nva.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obviro.common.binder.Factory;
import com.obviro.nva.auth.ApplicationServer;
import com.obviro.nva.auth.IAuthProvider;
import com.obviro.nva.auth.ServerDomain;
import com.obviro.nva.auth.UserAuthentication;
import com.obviro.nva.portal.model.AudioFile;
import com.obviro.nva.portal.model.Role;
import com.obviro.nva.portlet.IPortletIdentifier;
import com.obviro.nva.portlet.IPortletUser;
import com.liferay.portal.model.Layout;
import com.liferay.portal.model.User;
import com.liferay.portal.security.auth.PrincipalThreadLocal;
import com.liferay.portal.service.LayoutLocalServiceUtil;
import com.liferay.portal.service.OrganizationLocalServiceUtil;
import com.liferay.portal.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.service.PortletLocalServiceUtil;
import com.liferay.portal.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.service.RoleLocalServiceUtil;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portal.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.service.UserLocalServiceUtil;
import com.liferay.portal.util.PortalUtil;
import com.liferay.portal.util.PortletKeys;
import com.liferay.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portlet.documentlibrary.model.DLFileEntry;
import com.liferay.portlet.documentlibrary.service.DLFileEntryLocalServiceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletPreferences;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

public class PortalServiceTest {

	static PortalService ps;
	static long companyId;
	static long ann;

	@BeforeClass
	public static void start() throws Exception {
		Host.boot();
		Host.deploy();
		ps = Factory.getInstance(PortalService.class);
		companyId = Host.companyId();
		ann = Host.addUser("ann", "pw", "Ann", "Lee", "User");
	}

	/**
	 * Builds an identifier whose portlet id and resolved id are the same name.
	 */
	static IPortletIdentifier id(final String name) {
		return new IPortletIdentifier() {
			public String getPortletId() {
				return name;
			}

			public String getResolvedId() {
				return name;
			}
		};
	}

	static long roleId(String name) throws Exception {
		return RoleLocalServiceUtil.getRole(companyId, name).getRoleId();
	}

	@Test
	public void usersAndRoles() throws Exception {
		assertEquals("ann", ps.getUser(ann).getScreenName());
		assertEquals(ann, ps.getUserByUserName("ann").getUserId());
		assertNull(ps.getUserByUserName("nobody"));
		// Creating a role under a name that already exists returns null instead of a second role.
		Role auditor = ps.createRole("Auditor", "Audits");
		assertEquals("Auditor", ps.getRole(auditor.getRoleId()).getName());
		assertNull(ps.createRole("Auditor", "again"));
		assertTrue(ps.getSystemRoles().contains(auditor));
		// Inside a request as the user, the User role is held and the new role is not. Outside a
		// request the same check is false.
		assertEquals(Boolean.TRUE, Host.faces(ann, 0, "58", () -> ps.currentUserHasRole(roleId("User"))
				&& !ps.currentUserHasRole(auditor.getRoleId())).result);
		assertFalse(ps.currentUserHasRole(roleId("User")));
		// The user's language id is en_US, and the unknown id -1 yields en.
		assertEquals("en_US", ps.getLanguageId(ann));
		assertEquals("en", ps.getLanguageId(-1));
		// Trace: the first call sets the first name and a null last name clears the last name. The
		// second call, with an empty first name, changes nothing, so the result is Anna followed
		// by an empty last name.
		ps.updateUserDisplayName("ann", "Anna", null);
		ps.updateUserDisplayName("ann", "", "Ignored");
		ps.updateUserEmail("ann", "anna@example.com");
		User user = UserLocalServiceUtil.getUser(ann);
		assertEquals("Anna|", user.getFirstName() + "|" + user.getLastName());
		assertEquals("anna@example.com", user.getEmailAddress());
		ps.updateUserActive("ann", false);
		assertFalse(UserLocalServiceUtil.getUser(ann).isActive());
		ps.updateUserActive("ann", true);
		assertTrue(UserLocalServiceUtil.getUser(ann).isActive());
	}

	@Test
	public void adminFallsBackToTheFirstActiveAdministrator() throws Exception {
		// Lookup by admin still finds this user after its screen name becomes root, but not once
		// its status is set to 5. The finally block restores status 0 and the name for the other
		// tests.
		User admin = UserLocalServiceUtil.getUser(Host.userId("admin"));
		admin.setScreenName("root");
		UserLocalServiceUtil.updateUser(admin);
		try {
			assertEquals(admin.getUserId(), ps.getUserByUserName("admin").getUserId());
			UserLocalServiceUtil.updateStatus(admin.getUserId(), 5);
			assertNull(ps.getUserByUserName("admin"));
		} finally {
			UserLocalServiceUtil.updateStatus(admin.getUserId(), 0);
			admin.setScreenName("admin");
			UserLocalServiceUtil.updateUser(admin);
		}
	}

	@Test
	public void sudoAdminGetsItsRolesAndAnExistingUserSiteAdministration() throws Exception {
		// A new sudo admin gets both the Super User and Power User roles, and that role receives
		// company-wide rights to update users, assign role members and add layouts.
		IPortletUser sudo = ps.createSudoAdmin("sudo", "Sue", "Do", "Ops", "sudo@example.com", "pw");
		long su = roleId("Super User");
		assertTrue(UserLocalServiceUtil.hasRoleUser(su, sudo.getUserId()));
		assertTrue(UserLocalServiceUtil.hasRoleUser(roleId("Power User"), sudo.getUserId()));
		assertTrue(ResourcePermissionLocalServiceUtil.hasResourcePermission(companyId, "com.liferay.portal.model.User", 1,
				String.valueOf(companyId), su, "UPDATE"));
		assertTrue(ResourcePermissionLocalServiceUtil.hasResourcePermission(companyId, "com.liferay.portal.model.Role", 4,
				String.valueOf(su), su, "ASSIGN_MEMBERS"));
		assertTrue(ResourcePermissionLocalServiceUtil.hasResourcePermission(companyId, "com.liferay.portal.model.Layout", 1,
				String.valueOf(companyId), su, "ADD_LAYOUT"));
		// For a screen name that already exists, the call returns that user's id without Super
		// User and grants Site Administrator in the guest group instead.
		long bob = Host.addUser("bob", "pw", "Bob", "Ray", "User");
		assertEquals(bob, ps.createSudoAdmin("bob", "B", "R", "", "bob@example.com", "pw").getUserId());
		assertFalse(UserLocalServiceUtil.hasRoleUser(su, bob));
		assertTrue(UserGroupRoleLocalServiceUtil.hasUserGroupRole(bob, Host.guestGroupId(), roleId("Site Administrator")));
	}

	@Test
	public void authenticatesAgainstRCCredentials() throws Exception {
		IAuthProvider provider = Factory.getInstance(IAuthProvider.class);
		ServerDomain domain = new ServerDomain(0, "RC");
		domain.addServer(new ApplicationServer(0, "10.0.0.1"));
		// authenticate checks the stored domain credential. The user's portal password fails, as
		// do a user with no credential and a null name.
		provider.add(UserAuthentication.create(provider.addDomain(domain), ann, "ann", "rcPw", "10.0.0.1", "RC"));
		assertTrue(ps.authenticate("ann", "rcPw"));
		assertFalse(ps.authenticate("ann", "pw"));
		assertFalse(ps.authenticate("admin", "test"));
		assertFalse(ps.authenticate(null, "rcPw"));
	}

	@Test
	public void settings() throws Exception {
		// The second call, with a null name, keeps the earlier name and changes only the address.
		// Both preference views read back the same pair.
		ps.updateEmailNotifications("Ops", "ops@example.com");
		ps.updateEmailNotifications(null, "mail@example.com");
		for (PortletPreferences portal : Arrays.asList(ps.getPortalPreferences(), PortalPreferencesLocalServiceUtil.getPreferences(companyId, companyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY))) {
			assertEquals("Ops mail@example.com", portal.getValue("admin.email.from.name", null) + " "
					+ portal.getValue("admin.email.from.address", null));
		}
		// The password nochange keeps the earlier secret, and the secure flag off gives protocol
		// smtp. The values appear in the global preferences and in the company-0 preferences
		// alike.
		ps.updateSMTPSettings("smtp.one", 465, true, "mailer", "secret", null);
		ps.updateSMTPSettings("smtp.two", 25, false, "mailer", "nochange", null);
		for (PortletPreferences p : Arrays.asList(PortalServiceImpl.getGlobalPreferences(),
				PortalPreferencesLocalServiceUtil.getPreferences(0, 0, PortletKeys.PREFS_OWNER_TYPE_COMPANY))) {
			assertEquals("smtp.two 25 smtp secret", p.getValue("mail.session.mail.smtp.host", null) + " "
					+ p.getValue("mail.session.mail.smtp.port", null) + " " + p.getValue("mail.session.mail.transport.protocol", null)
					+ " " + p.getValue("mail.session.mail.smtp.password", null));
		}
		// Portlet ids are joined with commas and hiding stays off. Calling with no portlets turns
		// the hide flag on.
		ps.setApplicationMenuPortlets(id("58"), id("56"));
		assertEquals("58,56 false", global("branding.dockbar.add.portlets") + " " + global("branding.dockbar.hide.portlets"));
		ps.setApplicationMenuPortlets();
		assertEquals("true", global("branding.dockbar.hide.portlets"));
		ps.setCommunitiesDisabled(true);
		assertEquals("true", global("branding.dockbar.hide.communities"));
		ps.setAnonymousAccountCreation(false);
		ps.setAnonymousAccountCreation(true);
		assertEquals("false", ps.getPortalPreferences().getValue("company.security.strangers", null));
		assertEquals("false", PortalPreferencesLocalServiceUtil.getPreferences(companyId, companyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY).getValue("company.security.strangers", null));
	}

	static String global(String key) throws Exception {
		return PortalServiceImpl.getGlobalPreferences().getValue(key, null);
	}

	@Test
	public void thePageOfTheRequest() throws Exception {
		// Column 1 of the default page holds 58, the registered 600 portlet and one 56 instance,
		// two of them with titles. Three library entries with ids 1 to 3 follow, titled from the
		// MIME subtype, for example audio/mpeg gives Clip mpeg.
		Host.registerPortlet("600_WAR_netview", "Chat", false);
		Layout home = LayoutLocalServiceUtil.getLayout(Host.defaultPlid());
		LayoutLocalServiceUtil.updateLayout(home.getGroupId(), false, home.getLayoutId(),
				"layout-template-id=2_columns_ii\ncolumn-1=58,600_WAR_netview,56_INSTANCE_qx7z,\n");
		PortletPreferences setup = PortletPreferencesFactoryUtil.getLayoutPortletSetup(home, "58");
		setup.setValue("title", "Welcome");
		setup.store();
		setup = PortletPreferencesFactoryUtil.getLayoutPortletSetup(home, "56_INSTANCE_qx7z");
		setup.setValue("title", "News");
		setup.store();
		String[] mimes = { "audio/mpeg", "audio/mp3", "image/png" };
		for (int i = 0; i < mimes.length; i++) {
			String mime = mimes[i];
			DLFileEntry e = DLFileEntryLocalServiceUtil.createDLFileEntry(i + 1);
			e.setMimeType(mime);
			e.setTitle("Clip " + mime.substring(6));
			e.setRepositoryId(home.getGroupId());
			e.setUuid(mime.substring(6));
			DLFileEntryLocalServiceUtil.addDLFileEntry(e);
		}
		Host.faces(ann, home.getPlid(), "58", () -> {
			// A plain id finds its instance on the page, so 56 yields the preferences of
			// 56_INSTANCE_qx7z, and an absent 57 gives null.
			assertEquals("Welcome", ps.getPreferencesForPortlet(id("58")).getValue("title", null));
			assertEquals("News", ps.getPreferencesForPortlet(id("56")).getValue("title", null));
			assertNull(ps.getPreferencesForPortlet(id("57")));
			// The two forms differ. The short name 600 matches only in the one-argument form, and
			// the exact id 58 only when false is passed.
			assertTrue(ps.isPortletOnCurrentPage("600") && !ps.isPortletOnCurrentPage("600", false));
			assertTrue(!ps.isPortletOnCurrentPage("58") && ps.isPortletOnCurrentPage("58", false));
			assertFalse(ps.isPortletOnCurrentPage("57", false));
			assertEquals(home.getGroupId(), ps.getCurrentGroupForUser().getGroupId());
			// Only the two audio MIME types are returned. The URL joins /documents/, the group id,
			// 0, the title with its space as + and the uuid.
			List<AudioFile> clips = ps.findDocumentLibraryAudioClips();
			assertEquals(2, clips.size());
			assertEquals("Clip mpeg", clips.get(0).getTitle());
			assertEquals("/documents/" + home.getGroupId() + "/0/Clip+mpeg/mpeg", clips.get(0).getUrl());
			return null;
		});
		// Outside the request there is no current group.
		assertNull(ps.getCurrentGroupForUser());
	}

	@Test
	public void sitesAndContent() throws Exception {
		// Only the organization created with a site is listed, next to the existing site keyed 0.
		long orgSite = Host.addOrganization("Org Site", true);
		Host.addOrganization("Plain Org", false);
		Map<Long, String> sites = ps.getSiteIdToNameMap();
		assertEquals(2, sites.size());
		assertEquals("Liferay", sites.get(0L));
		assertEquals("Org Site", sites.get(OrganizationLocalServiceUtil.getOrganization(orgSite).getGroupId()));
		ps.updatePortletHeaderJavaScript("58", Arrays.asList("/js/a.js"));
		assertEquals(Arrays.asList("/js/a.js"), PortletLocalServiceUtil.getPortletById(companyId, "58")
				.getHeaderPortalJavaScript());
		assertEquals(Host.guestGroupId(), ps.getDefaultGroupId());
		// Before /desk is added there is no URL. Afterwards it is built from the computer address
		// on port 8080, and the widget form inserts /widget and ends with /-/.
		assertNull(ps.getDefaultLayoutURL(false));
		LayoutLocalServiceUtil.addLayout(Host.userId("admin"), Host.guestGroupId(), true, 0L, "Desk", "Desk", "", "portlet", false,
				"/desk", new ServiceContext());
		String portal = "http://" + PortalUtil.getComputerAddress() + ":8080";
		assertEquals(portal + "/group/guest/desk", ps.getDefaultLayoutURL(false));
		assertEquals(portal + "/widget/group/guest/desk/-/", ps.getDefaultLayoutURL(true));
		// Countries are keyed by two- or three-letter codes, a null kind gives the a2 map, and
		// four locales are available.
		assertEquals("germany", ps.getCountries("a2").get("DE"));
		assertEquals("germany", ps.getCountries("a3").get("DEU"));
		assertEquals(ps.getCountries("a2"), ps.getCountries(null));
		assertEquals(4, ps.getAvailableLocales().size());
		// The task runs with the given user as the thread's principal, and the returned future
		// yields that user's id.
		assertEquals(ann, (long) ps.submitUserCall(ann, Host.guestGroupId(), () -> PrincipalThreadLocal.getUserId()).get());
	}
}
