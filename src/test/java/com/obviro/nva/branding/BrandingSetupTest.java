/*
 * Applies site-wide branding settings through a Branding from the provider and checks each one in
 * the portal's own services: company, group, layout set, portal preferences, password policy,
 * journal articles and portlet state. The host is deployed once for the class and booted again
 * before each test. The helpers read the company logo id, a company-level portal preference and
 * one group's journal articles. The last helper reads the default policy's change-required flag,
 * and also stores it when given a non-null value.
 */
package com.obviro.nva.branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obviro.nva.branding.model.ThemeColorScheme;
import com.obviro.nva.portal.model.GroupImpl;
import com.obviro.nva.portlet.IPortletIdentifier;
import com.liferay.portal.model.LayoutSet;
import com.liferay.portal.model.PasswordPolicy;
import com.liferay.portal.service.AccountLocalServiceUtil;
import com.liferay.portal.service.CompanyLocalServiceUtil;
import com.liferay.portal.service.GroupLocalServiceUtil;
import com.liferay.portal.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.service.PasswordPolicyLocalServiceUtil;
import com.liferay.portal.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.service.PortletLocalServiceUtil;
import com.liferay.portal.service.VirtualHostLocalServiceUtil;
import com.liferay.portal.util.PortletKeys;
import com.liferay.portlet.journal.model.JournalArticle;
import com.liferay.portlet.journal.service.JournalArticleLocalServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;
import standin.Web;

public class BrandingSetupTest {

	@BeforeClass
	public static void deploy() throws Exception {
		Host.boot();
		Host.deploy();
	}

	@Before
	public void seed() throws Exception {
		Host.boot();
	}

	private static long logoId() throws Exception {
		return CompanyLocalServiceUtil.getCompany(Host.companyId()).getLogoId();
	}

	private static String portalPref(String key) throws Exception {
		return PortalPreferencesLocalServiceUtil.getPreferences(Host.companyId(), Host.companyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY).getValue(key, null);
	}

	private static List<JournalArticle> articles(long groupId) throws Exception {
		List<JournalArticle> found = new ArrayList<>();
		for (JournalArticle a : JournalArticleLocalServiceUtil.getJournalArticles(-1, -1)) {
			if (a.getGroupId() == groupId) {
				found.add(a);
			}
		}
		return found;
	}

	/**
	 * Null only reads the flag. True or false first stores the value on the default policy and
	 * then returns the stored value.
	 */
	private static boolean changeRequired(Boolean set) throws Exception {
		PasswordPolicy policy = PasswordPolicyLocalServiceUtil.getDefaultPasswordPolicy(Host.companyId());
		if (set != null) {
			policy.setChangeRequired(set);
			PasswordPolicyLocalServiceUtil.updatePasswordPolicy(policy);
		}
		return policy.isChangeRequired();
	}

	@Test
	public void siteIsSetUpThroughTheProvider() throws Exception {
		Branding b = new BrandingProvider().get("acme-1");
		long companyId = Host.companyId(), guestId = Host.guestGroupId();
		// These already hold right after the branding is obtained, before any setter runs.
		assertEquals("/root", GroupLocalServiceUtil.getGroup(guestId).getFriendlyURL());
		assertEquals("/group/root", portalPref("company.default.home.url"));

		b.changeAdminPassword("n3w");
		// The new admin password is verified by signing in with it.
		assertEquals(Host.userId("admin"), Host.signIn(Host.request(), Web.response(), "admin", "n3w"));
		b.updatePasswordPolicy(true);
		assertFalse(changeRequired(null));
		b.setBrandingCSSBodyTag("acme-body");
		assertEquals("acme-body", GroupLocalServiceUtil.getGroup(guestId).getDescription());
		// Green is stored on the private layout set as color scheme id 02. The powered-by text and
		// URL and the support menu value land in the set's settings.
		b.setThemeSettings(ThemeColorScheme.GREEN, null, "Acme", "http://acme.com");
		b.setSupportMenuProperty("help");
		LayoutSet set = LayoutSetLocalServiceUtil.getLayoutSet(guestId, true);
		assertEquals("02", set.getColorSchemeId());
		assertEquals("Acme", set.getSettingsProperties().getProperty("lfr-theme:regular:powered-by-setting"));
		assertEquals("http://acme.com", set.getSettingsProperties().getProperty("lfr-theme:regular:powered-by-url"));
		assertEquals("help", set.getSettingsProperties().getProperty("branding-support-menu"));

		// Each logo update, whether from a file, a stream or bytes, returns true and installs a
		// new logo id. The inline assignment keeps the latest id for the next comparison, and
		// deleting sets the id back to 0.
		assertTrue(b.updatePortalLogo(new File("pom.xml")));
		long logo = logoId();
		assertTrue(b.updatePortalLogo(new ByteArrayInputStream(new byte[] {1})));
		assertNotEquals(logo, logo = logoId());
		assertTrue(b.updatePortalLogo(new byte[] {1}));
		assertNotEquals(logo, logoId());
		assertTrue(b.deletePortalLogo());
		assertEquals(0, logoId());

		assertTrue(b.updateDefaultCommunityName("Acme"));
		assertEquals("Acme", b.getDefaultCommunityName());
		assertTrue(b.updateMx("acme.com"));
		assertEquals("acme.com", CompanyLocalServiceUtil.getCompany(companyId).getMx());
		// The null call leaves the earlier host name in place.
		b.updateVirtualHost("acme.local");
		b.updateVirtualHost(null);
		assertEquals("acme.local", VirtualHostLocalServiceUtil.getVirtualHost(companyId, 0).getHostname());
		// defaultURLRouting puts the landing path back to /group/root.
		b.changeURLRouting("/web/acme");
		assertEquals("/web/acme", portalPref("default.landing.page.path"));
		b.defaultURLRouting();
		assertEquals("/group/root", portalPref("default.landing.page.path"));

		// Seeding twice still leaves a single TERMS-OF-USE article in the guest group, so the
		// repeated call adds nothing.
		b.checkAndSeedTermsOfUseIfRequired();
		b.checkAndSeedTermsOfUseIfRequired();
		assertEquals("TERMS-OF-USE", articles(guestId).get(0).getArticleId());
		assertEquals(1, articles(guestId).size());
		assertTrue(articles(guestId).get(0).getContent().contains("Terms of Use"));
		long globalId = GroupLocalServiceUtil.getCompanyGroup(companyId).getGroupId();
		// The article is loaded from the given resource into the company's global group, titled
		// Guide in US English, and stored with status 0.
		b.addJournalArticle("Guide", "/branding/guide.xml", new GroupImpl(GroupLocalServiceUtil.getGroup(globalId)));
		JournalArticle guide = articles(globalId).get(0);
		assertEquals("Guide", guide.getTitle(Locale.US));
		assertTrue(guide.getContent().contains("Acme guide"));
		assertEquals(0, guide.getStatus());

		// Portlets can be passed as ids or as identifier objects. With an identifier, it is the
		// resolved id 58, not the portlet id, that gets reactivated.
		b.updateStateForPortlets(false, Arrays.asList("58"));
		assertFalse(PortletLocalServiceUtil.getPortletById(companyId, "58").isActive());
		b.updateStateForPortlets(true, new IPortletIdentifier() {
			public String getPortletId() {
				return "login";
			}

			public String getResolvedId() {
				return "58";
			}
		});
		assertTrue(PortletLocalServiceUtil.getPortletById(companyId, "58").isActive());

		// After the setters, the company account's user name is acme-1. A fresh acme-1 branding
		// then reports a previous import, while acme-2 reports none but names acme-1 as the
		// previous id.
		assertEquals("acme-1", AccountLocalServiceUtil.getAccount(CompanyLocalServiceUtil.getCompany(companyId).getAccountId()).getUserName());
		assertTrue(new BrandingProvider().get("acme-1").hasImportedPreviously());
		Branding next = new BrandingProvider().get("acme-2");
		assertFalse(next.hasImportedPreviously());
		assertEquals("acme-1", next.getPreviousBrandingId());
	}

	@Test
	public void passwordPolicyChangesOnceAndThemeFallsBackToBlue() throws Exception {
		Branding b = new BrandingProvider().get("acme-1");
		// Trace: the flag is set false and then updated. Next it is set true and updated, which
		// gives false. It is set true once more and updated, and stays true. So only one call ever
		// clears the flag.
		changeRequired(false);
		b.updatePasswordPolicy(true);
		changeRequired(true);
		b.updatePasswordPolicy(true);
		assertFalse(changeRequired(null));
		changeRequired(true);
		b.updatePasswordPolicy(true);
		assertTrue(changeRequired(null));

		// Passing null after green falls back to the blue scheme id.
		b.setThemeSettings(ThemeColorScheme.GREEN, null, null, null);
		b.setThemeSettings(null, null, null, null);
		assertEquals(ThemeColorScheme.BLUE.getId(), LayoutSetLocalServiceUtil.getLayoutSet(Host.guestGroupId(), true).getColorSchemeId());
	}
}
