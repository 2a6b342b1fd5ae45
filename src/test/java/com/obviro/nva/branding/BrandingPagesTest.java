/*
 * Tests page building for a branding against the guest group of the host, booted again before each
 * test with two extra portlets registered. Pages are created in two ways. Transactions commit a
 * page together with its portlets. Direct Branding calls add, strip, move and remove pages. The
 * results are read back through the portal's layout service by friendly URL, portlet ids and type
 * settings. The helpers turn a plid into its layout or portlet id list, and list one side's
 * friendly URLs in sorted order.
 */
package com.obviro.nva.branding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obviro.nva.branding.model.ColumnPos;
import com.obviro.nva.branding.model.DropinPortletItem;
import com.obviro.nva.branding.model.LayoutType;
import com.obviro.nva.branding.model.PortletItem;
import com.obviro.nva.portal.model.Layout;
import com.obviro.nva.portal.model.LayoutImpl;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.model.LayoutTypePortlet;
import com.liferay.portal.service.LayoutLocalServiceUtil;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portlet.PortletPreferencesFactoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletPreferences;

import org.junit.Before;
import org.junit.Test;

import standin.Host;

public class BrandingPagesTest {

	/**
	 * Re-read in seed() after each boot.
	 */
	private long groupId;

	@Before
	public void seed() throws Exception {
		Host.boot();
		Host.registerPortlet("101_WAR_netview", "Acme", false);
		Host.registerPortlet("102_WAR_netview", "News", false);
		groupId = Host.guestGroupId();
	}

	private static com.liferay.portal.model.Layout layout(long plid) throws Exception {
		return LayoutLocalServiceUtil.getLayout(plid);
	}

	private static List<String> ids(long plid) throws Exception {
		return ((LayoutTypePortlet) layout(plid).getLayoutType()).getPortletIds();
	}

	/**
	 * privateLayout picks the side to list. Sorting keeps the comparison independent of the order
	 * the layout service returns pages in.
	 */
	private List<String> urls(boolean privateLayout) throws Exception {
		List<String> urls = new ArrayList<>();
		for (com.liferay.portal.model.Layout l : LayoutLocalServiceUtil.getLayouts(groupId, privateLayout)) {
			urls.add(l.getFriendlyURL());
		}
		Collections.sort(urls);
		return urls;
	}

	@Test
	public void pagesAreCommittedWithTheirPortlets() throws Exception {
		IBrandingTransaction b = (IBrandingTransaction) new BrandingProvider().get("acme-1");
		Map<Locale, String> names = new HashMap<>();
		names.put(Locale.US, "Start");
		names.put(Locale.GERMANY, "Anfang");
		// The default home page is committed on the private /home URL. Its US name is Start, and
		// no de-DE entry appears in the stored name.
		Layout start = b.commit(b.getDefaultHomePage("Start", names)
				.addPortlet(ColumnPos.COLUMN_2, new PortletItem("101_WAR_netview", false, true, false, null)));
		assertEquals(LayoutLocalServiceUtil.getFriendlyURLLayout(groupId, true, "/home").getPlid(), start.getPlid());
		assertEquals("Start", layout(start.getPlid()).getName(Locale.US));
		assertFalse(layout(start.getPlid()).getName().contains("de-DE"));
		assertEquals(Arrays.asList("101_WAR_netview"), ids(start.getPlid()));
		// The host's default page still holds only portlet 58.
		assertEquals(Arrays.asList("58"), ids(Host.defaultPlid()));

		Map<String, Object> prefs = new HashMap<>();
		prefs.put("size", "3");
		prefs.put("tags", new String[] {"a", "b"});
		// Column 2 is given 101, a second 56 and the dropin 102, yet its settings list only 101
		// and 102. Column 1 holds one generated 56 instance id (56_INSTANCE_ plus four word
		// characters) carrying the given preferences with borders off.
		Layout docs = b.commit(b.addPageLayout("Docs", null, true, "/docs", LayoutType.COLUMNS_2_i)
				.addPortlet(ColumnPos.COLUMN_1, new PortletItem("56", true, false, true, prefs))
				.addPortlet(ColumnPos.COLUMN_2, new PortletItem("101_WAR_netview", false, true, false, null))
				.addPortlet(ColumnPos.COLUMN_2, new PortletItem("56", false, true, false, null))
				.addPortlet(ColumnPos.COLUMN_2, new DropinPortletItem("102_WAR_netview", "Headlines", "feed", false)));
		UnicodeProperties ts = layout(docs.getPlid()).getTypeSettingsProperties();
		assertEquals("2_columns_i", ts.getProperty("layout-template-id"));
		assertEquals("101_WAR_netview,102_WAR_netview,", ts.getProperty("column-2"));
		String instance = ts.getProperty("column-1").replace(",", "");
		assertTrue(instance.matches("56_INSTANCE_\\w{4}"));
		PortletPreferences p = PortletPreferencesFactoryUtil.getLayoutPortletSetup(layout(docs.getPlid()), instance);
		assertEquals("3", p.getValue("size", null));
		assertArrayEquals(new String[] {"a", "b"}, p.getValues("tags", null));
		assertEquals("false", p.getValue("portlet-setup-show-borders", null));
		// The dropin's title is stored under the en_US title key and its binding as a preference,
		// both on the plain portlet id.
		p = PortletPreferencesFactoryUtil.getLayoutPortletSetup(layout(docs.getPlid()), "102_WAR_netview");
		assertEquals("Headlines", p.getValue("portletSetupTitle_en_US", null));
		assertEquals("feed", p.getValue("binding", null));
		assertEquals("false", p.getValue("portlet-setup-show-borders", null));
		// A page on a friendly URL that is already taken is not committed, and commit returns
		// null.
		assertNull(b.commit(b.addPageLayout("Again", null, true, "/docs", LayoutType.COLUMNS_1)));

		// The extra trailing true makes the page hidden, and the one-column type maps to the
		// 1_column template.
		com.liferay.portal.model.Layout hidden = layout(((Layout) b.commit(b.addPageLayout("Hidden", null, true, "/hidden", LayoutType.COLUMNS_1, true))).getPlid());
		assertTrue(hidden.isHidden());
		assertEquals("1_column", hidden.getTypeSettingsProperties().getProperty("layout-template-id"));
		// The child is placed under docs by layout id. Its only portlet, whose id is read back
		// from the page, has borders off.
		Layout child = b.commit(b.addChildPageLayout(docs, "Child", null, true, "/child", LayoutType.COLUMNS_1)
				.addPortlet(ColumnPos.COLUMN_1, new PortletItem("56", false, false, true, null)));
		assertEquals(docs.getLayoutId(), layout(child.getPlid()).getParentLayoutId());
		p = PortletPreferencesFactoryUtil.getLayoutPortletSetup(layout(child.getPlid()), ids(child.getPlid()).get(0));
		assertEquals("false", p.getValue("portlet-setup-show-borders", null));
		// addLinkedParent creates two pages. The parent is a link_to_layout page whose settings
		// name the kid's layout id, and the portlets go onto the kid.
		Layout parent = b.commit(b.addLinkedParent("Parent", "Kid", "/parent", "/kid", LayoutType.COLUMNS_1)
				.addPortlet(ColumnPos.COLUMN_1, new PortletItem("58", false, true, true, null)));
		com.liferay.portal.model.Layout kid = LayoutLocalServiceUtil.getFriendlyURLLayout(groupId, true, "/kid");
		assertEquals(parent.getLayoutId(), kid.getParentLayoutId());
		assertEquals("link_to_layout", layout(parent.getPlid()).getType());
		assertEquals("linkToLayoutId=" + kid.getLayoutId(), layout(parent.getPlid()).getTypeSettings().trim());
		assertEquals(Arrays.asList("58"), ids(kid.getPlid()));
	}

	@Test
	public void portletsAreRemovedFromAllPagesOrTheHomePage() throws Exception {
		Branding b = new BrandingProvider().get("acme-1");
		Layout home = b.addLayout("Home", null, true, "/home", LayoutType.COLUMNS_1);
		Layout other = b.addLayout("Other", null, true, "/other", LayoutType.COLUMNS_1);
		b.addPortlet(home, "101_WAR_netview", ColumnPos.COLUMN_1);
		b.addPortlet(home, "56", ColumnPos.COLUMN_1);
		String instance = b.addPortlet(other, "56", ColumnPos.COLUMN_1);
		b.addPortlet(new LayoutImpl(layout(Host.defaultPlid())), "101_WAR_netview", ColumnPos.COLUMN_1);
		b.remotePortletFromAllLayouts("101_WAR_netview");
		b.remotePortletFromAllLayouts("56");
		assertEquals(Arrays.asList("58"), ids(Host.defaultPlid()));
		assertEquals(1, ids(home.getPlid()).size());
		b.removePortletFromHomePage("56");
		assertEquals(Collections.emptyList(), ids(home.getPlid()));
		assertEquals(Arrays.asList(instance), ids(other.getPlid()));
	}

	@Test
	public void layoutsSwitchSidesAndTheLoginPageIsRepaired() throws Exception {
		Branding b = new BrandingProvider().get("acme-1");
		b.addLayout("Hidden", null, false, "/hidden", LayoutType.COLUMNS_1, null, null, true);
		b.convertLayoutToPublicPrivate(true);
		assertEquals(Arrays.asList("/hidden"), urls(false));
		assertEquals(Arrays.asList("/home"), urls(true));
		assertFalse(b.hasLoginPage());
		b.convertLayoutToPublicPrivate(false);
		assertTrue(b.hasLoginPage());
		com.liferay.portal.model.Layout login = LayoutLocalServiceUtil.getFriendlyURLLayout(groupId, false, "/login");
		assertTrue(login.isHidden());
		assertEquals(1, login.getLayoutId());
		assertEquals("layout-template-id=1_column\ncolumn-1=58,\n", login.getTypeSettings());
	}

	@Test
	public void removeEverythingSparesUntrackedPagesOnlyWithinTheFamily() throws Exception {
		Branding first = new BrandingProvider().get("acme-1");
		first.addLayout("Start", null, true, "/start", LayoutType.COLUMNS_1);
		first.addLayout("Old", null, true, "/old", LayoutType.COLUMNS_1);
		first.updateBrandingRun();
		first.hasLoginPage();
		LayoutLocalServiceUtil.addLayout(Host.userId("admin"), groupId, true, 0, "Mine", "Mine", "", "portlet", false, "/mine", new ServiceContext());
		Branding next = new BrandingProvider().get("acme-2");
		assertFalse(next.hasImportedPreviously());
		next.removeEverything();
		assertEquals(Arrays.asList("/login"), urls(false));
		assertEquals(Arrays.asList("/mine", "/start"), urls(true));
		Branding other = new BrandingProvider().get("other-1");
		other.hasImportedPreviously();
		other.removeEverything();
		assertEquals(Arrays.asList("/start"), urls(true));
	}
}
