/*
 * Contract for laying out a branded portal: admin password and password policy, theme and logo,
 * site pages and their portlets, and URL routing. Pages come two ways. addLayout returns a portal
 * Layout. addPageLayout, addChildPageLayout, addLinkedParent and getDefaultHomePage return item
 * objects instead, which IBrandingTransaction, the subinterface, turns into pages through commit.
 */
package com.obviro.nva.branding;

import com.obviro.nva.branding.model.ColumnPos;
import com.obviro.nva.branding.model.DefaultLayoutItem;
import com.obviro.nva.branding.model.LayoutItem;
import com.obviro.nva.branding.model.LayoutType;
import com.obviro.nva.branding.model.ThemeColorScheme;
import com.obviro.nva.branding.model.ThemeMenuLayout;
import com.obviro.nva.portal.model.Group;
import com.obviro.nva.portal.model.Layout;
import com.obviro.nva.portlet.IPortletIdentifier;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletPreferences;

/**
 * Sets up the portal's default site for one branding: company, theme, pages and portlets.
 */
public interface Branding {

	void changeAdminPassword(String password);

	void updatePasswordPolicy(boolean isResetRequired);

	void setBrandingCSSBodyTag(String tag);

	/**
	 * The overloads add one argument at a time: a group, then a parent layout, then a hidden flag.
	 */
	Layout addLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType) throws Exception;

	Layout addLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType, Group group) throws Exception;

	Layout addLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType, Group group, Layout parentLayout) throws Exception;

	Layout addLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType, Group group, Layout parentLayout, boolean isHidden) throws Exception;

	void convertLayoutToPublicPrivate(boolean toPrivate);

	void setThemeSettings(ThemeColorScheme color, ThemeMenuLayout position, String poweredByName, String poweredByURL);

	void setSupportMenuProperty(String supportMenu);

	String addPortlet(Layout layout, String portletId, ColumnPos column) throws Exception;

	String addPortlet(Layout layout, String portletId, ColumnPos column, boolean allowDuplicate) throws Exception;

	void addPortlets(Layout layout, String[] portletIds, ColumnPos pos);

	void commitPortlets(Layout layout);

	/**
	 * Takes the portlet id as an int, unlike the String and IPortletIdentifier forms.
	 */
	String addPortlet_Redcell(Layout layout, int portletId, ColumnPos column) throws Exception;

	String addPortlet(Layout layout, IPortletIdentifier portlet, ColumnPos column) throws Exception;

	String addPortlet_JournalContent(Layout layout, ColumnPos column, boolean isBorderVisible) throws Exception;

	void addJournalArticle(String title, String xmlImportFile, Group group) throws Exception;

	void checkAndSeedTermsOfUseIfRequired();

	boolean deletePortalLogo();

	/**
	 * Three overloads accept the new logo as a file, a stream or raw bytes, and each reports a
	 * boolean.
	 */
	boolean updatePortalLogo(File file);

	boolean updatePortalLogo(InputStream stream);

	boolean updatePortalLogo(byte[] image);

	boolean updateDefaultCommunityName(String name);

	String getDefaultCommunityName();

	boolean updateMx(String mx);

	void updateVirtualHost(String hostOrIp);

	void updateBrandingRun();

	void removeEverything() throws Exception;

	/**
	 * Takes Liferay's own Layout model, while the other methods here take the portal.model Layout
	 * type.
	 */
	void saveLayout(com.liferay.portal.model.Layout layout);

	/**
	 * The varargs form names portlets by IPortletIdentifier; the list form names them by id
	 * strings.
	 */
	void updateStateForPortlets(boolean isActive, IPortletIdentifier... portlets);

	void updateStateForPortlets(boolean isActive, List<String> ids);

	boolean hasImportedPreviously();

	String getPreviousBrandingId();

	void removePortletBorder(Layout layout, String portletId) throws Exception;

	PortletPreferences getPreferences(Layout layout, String portletId) throws Exception;

	/**
	 * Returns a DefaultLayoutItem, which stands for the group's existing default page rather than
	 * a new one; the second form also supplies its name and localized names.
	 */
	DefaultLayoutItem getDefaultHomePage() throws Exception;

	DefaultLayoutItem getDefaultHomePage(String name, Map<Locale, String> localizedNames) throws Exception;

	boolean hasLoginPage();

	/**
	 * Returns only a LayoutItem description: portlets are added through the item's addPortlet, and
	 * the page is created once an IBrandingTransaction commits it.
	 */
	LayoutItem<?> addPageLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType);

	LayoutItem<?> addPageLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType, boolean isHidden);

	/**
	 * Takes the same arguments as LinkedLayoutItem's constructor.
	 */
	LayoutItem<?> addLinkedParent(String parentName, String childName, String friendlyURL, String childFriendlyURL, LayoutType layoutType);

	/**
	 * Like addPageLayout, plus the parent Layout, which matches LayoutItem's parentLayout field.
	 */
	LayoutItem<?> addChildPageLayout(Layout parentLayout, String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType);

	void remotePortletFromAllLayouts(String portletId);

	void removePortletFromHomePage(String portletId);

	void changeURLRouting(String urlSuffix);

	void defaultURLRouting();
}
