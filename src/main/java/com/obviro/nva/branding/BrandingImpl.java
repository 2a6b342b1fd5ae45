/*
 * Applies branding to the portal's default company: construction looks up the default company,
 * default user, the "Guest" group and the admin id, and moves the group's URL to "/root" when it
 * is still "/guest". The other methods then create pages, place portlets, seed journal articles,
 * set theme, logo, company name and virtual host, switch portlets on or off and remove earlier
 * pages, mostly against defaultGroup and defaultCompanyId. brandingPages collects the plids of
 * pages that addLayout creates; updateBrandingRun saves them to global preferences, and
 * removeEverything reads them back before deleting. The account user name of the default company
 * stores the branding id; hasImportedPreviously compares against it and updateFirstRun writes it.
 * Many methods catch Throwable and only print it, so most failures do not reach the caller.
 */
package com.obviro.nva.branding;

import com.obviro.nva.AdapterFactory;
import com.obviro.nva.branding.model.ColumnPos;
import com.obviro.nva.branding.model.DefaultLayoutItem;
import com.obviro.nva.branding.model.LayoutItem;
import com.obviro.nva.branding.model.LayoutType;
import com.obviro.nva.branding.model.LinkedLayoutItem;
import com.obviro.nva.branding.model.SecureBrandingImpl;
import com.obviro.nva.branding.model.ThemeColorScheme;
import com.obviro.nva.branding.model.ThemeMenuLayout;
import com.obviro.nva.portal.PortalServiceImpl;
import com.obviro.nva.portal.model.GroupImpl;
import com.obviro.nva.portal.model.Layout;
import com.obviro.nva.portal.model.LayoutImpl;
import com.obviro.nva.portlet.IPortletIdentifier;
import com.obviro.nva.portlet.IPortletUser;
import com.obviro.nvcore.app.ActionRunnerType;
import com.google.common.collect.Lists;
import com.liferay.portal.LayoutFriendlyURLException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.model.Account;
import com.liferay.portal.model.Company;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.LayoutConstants;
import com.liferay.portal.model.LayoutSet;
import com.liferay.portal.model.LayoutTypePortlet;
import com.liferay.portal.model.PasswordPolicy;
import com.liferay.portal.model.Portlet;
import com.liferay.portal.model.PortletConstants;
import com.liferay.portal.model.ResourceConstants;
import com.liferay.portal.model.User;
import com.liferay.portal.model.VirtualHost;
import com.liferay.portal.service.AccountLocalServiceUtil;
import com.liferay.portal.service.CompanyLocalServiceUtil;
import com.liferay.portal.service.GroupLocalServiceUtil;
import com.liferay.portal.service.LayoutLocalServiceUtil;
import com.liferay.portal.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.service.PasswordPolicyLocalServiceUtil;
import com.liferay.portal.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.service.PortletLocalServiceUtil;
import com.liferay.portal.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.service.ResourceLocalServiceUtil;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portal.service.UserLocalServiceUtil;
import com.liferay.portal.service.VirtualHostLocalServiceUtil;
import com.liferay.portal.service.permission.PortletPermissionUtil;
import com.liferay.portal.util.PortalUtil;
import com.liferay.portal.util.PortletKeys;
import com.liferay.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portlet.journal.model.JournalArticle;
import com.liferay.portlet.journal.service.JournalArticleLocalServiceUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletPreferences;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the lookups made at construction plus the run state, meaning the recorded page ids, the
 * previous branding id and the first-run flag, that the page, portlet and cleanup methods share.
 */
public class BrandingImpl  implements IBrandingTransaction
{
	private static final Log LOG = LogFactory.getLog(BrandingImpl.class);
	
	/**
	 * Joined to the branding id in the constructor; for example "X" gives "Branding_X".
	 */
	private static final String BRANDING_PREFIX = "Branding_";

	/**
	 * Global preference flag. Once it is stored as "true", updatePasswordPolicy leaves the default
	 * policy alone.
	 */
	static final String PASSWORD_POLICY_UPDATED = "password.policy.updated";
	
	/**
	 * Global preference key that holds the plids of created pages, saved as strings.
	 */
	static final String BRANDING_PAGES = "branding.pages";
	
	/**
	 * Prefix for theme setting keys in the layout set properties;
	 * getThemeSettingKey("menu-position") gives "lfr-theme:regular:menu-position".
	 */
	public static final String TS_KEY = "lfr-theme:regular:";

	/**
	 * The exact type settings the login page must have. hasLoginPage compares the whole text with
	 * equals, so any difference, including the trailing newline, causes a rewrite.
	 */
	private static final String LOGIN_LAYOUT_TYPE_SETTINGS = "layout-template-id=1_column\n" +
            "column-1=58,\n";

	/**
	 * Prefix plus branding id, built once in the constructor.
	 */
	String brandingAttr;

	String brandingId;

	/**
	 * Branding id read from the account user name by hasImportedPreviously. It stays null until
	 * that method runs, and initBrandingPages restores nothing while it is null.
	 */
	String previousId;

	/**
	 * Null until updateFirstRun writes the account. From then on hasImportedPreviously returns
	 * true without querying the account again.
	 */
	Boolean isFirstRun;

	long defaultCompanyId;
	
	long adminId;

	/**
	 * Created lazily in commit with whatever actionRunnerType is set at that moment. A later
	 * setActionRunnerType does not reach an instance that already exists.
	 */
	SecureBrandingImpl secure;
	
	Company defaultCompany;
	
	/**
	 * Plids of layouts created by addLayout. It is null until the first add or until
	 * initBrandingPages restores it, and removeEverything sets it back to null.
	 */
	List<Long> brandingPages;
	
	long defaultUserId;
	
	/**
	 * When this is REVERT_TO_DEFAULTS, addLayout skips its duplicate URL check and always creates
	 * the page.
	 */
	ActionRunnerType actionRunnerType;
	
	public User defaultUser;
	
	public Group defaultGroup;

	/**
	 * init swallows every failure, so fields it did not reach keep null or 0.
	 */
	BrandingImpl(String brandingId)
	{
		this.brandingId = brandingId;
		this.brandingAttr = BRANDING_PREFIX + brandingId;
		init();
	}

	private void init()
	{
		// The lookups run in order and one exception ends the block. For example, a missing
		// "admin" user leaves adminId at 0, while the fields before it are already set.
		try
		{
			defaultCompanyId     = PortalUtil.getDefaultCompanyId();
			defaultUserId        = UserLocalServiceUtil.getDefaultUserId(defaultCompanyId);
			defaultCompany       = CompanyLocalServiceUtil.getCompanyById(defaultCompanyId);
			// Looks the group up by its name "Guest" in the default company.
			defaultGroup         = GroupLocalServiceUtil.getGroup(defaultCompanyId, "Guest");		
			// Runs on every construction, but only changes something while the stored URL is still
			// "/guest". Checking for null first keeps a missing URL from throwing.
			if(defaultGroup.getFriendlyURL() != null && defaultGroup.getFriendlyURL().equals("/guest"))
			{
				updateDefaultGroupURL();					
			}
			defaultUser          = UserLocalServiceUtil.getDefaultUser(defaultCompanyId);
			adminId              = UserLocalServiceUtil.getUserIdByScreenName(defaultCompanyId, "admin");
		}
		catch (Throwable t)
		{
			t.printStackTrace();	
		}
		
	}
	
	private void updateDefaultGroupURL()
	{
		try
		{
			// Sets the value on the cached object as well as in storage, because
			// setBrandingCSSBodyTag later persists this same object and would otherwise write back
			// the old URL.
			defaultGroup.setFriendlyURL("/root");
			GroupLocalServiceUtil.updateFriendlyURL(defaultGroup.getGroupId(), "/root");
			changeURLRouting();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
	}
	private void changeURLRouting()
	{
		try
		{
			// Company-scoped portal preferences. Both the landing path and the home URL point at
			// the renamed group so that they follow the "/root" URL.
			PortletPreferences prefs = PortalPreferencesLocalServiceUtil.getPreferences(defaultCompanyId, defaultCompanyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			if (prefs != null)
			{
				prefs.setValue("default.landing.page.path", "/group/root");
				prefs.setValue("company.default.home.url", "/group/root");
				prefs.store();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	public void changeAdminPassword(String password)
	{		
		IPortletUser admin = AdapterFactory.getPortal().getUserByUserName("admin");
		try
		{
			// Passes the same value as the password and its confirmation, with password reset off
			// and silent update on.
			UserLocalServiceUtil.updatePassword(admin.getUserId(), password, password, false, true);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}	
	}

	/**
	 * Clears the change-required flag of the default password policy at most once and records that
	 * in global preferences. The flag is only recorded when the policy actually changed, so a
	 * policy that never required a change is checked again on every call. Errors are discarded
	 * without logging.
	 */
	public void updatePasswordPolicy(boolean isResetRequired)
	{
		try
		{
			PortletPreferences prefs = PortalServiceImpl.getGlobalPreferences();
			if(prefs != null)
			{
				boolean isUpdated = Boolean.parseBoolean(prefs.getValue(PASSWORD_POLICY_UPDATED, "false"));
				if(!isUpdated)
				{ 
					final PasswordPolicy policy = PasswordPolicyLocalServiceUtil.getDefaultPasswordPolicy(defaultCompanyId);
					if (policy != null && policy.isChangeRequired())
					{
						policy.setChangeRequired(false);
						PasswordPolicyLocalServiceUtil.updatePasswordPolicy(policy);
						prefs.setValue(PASSWORD_POLICY_UPDATED, "true");
						// Writes the preferences back directly, with company owner type, owner 0
						// and plid 0, under PortalServiceImpl.DEFAULT_PORTLET_ID.
						PortletPreferencesLocalServiceUtil.updatePreferences(0, PortletKeys.PREFS_OWNER_TYPE_COMPANY, 0, PortalServiceImpl.DEFAULT_PORTLET_ID, prefs);
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Stores the CSS body tag in the default group's description. Nothing happens when init failed
	 * to load the group.
	 */
	public void setBrandingCSSBodyTag(String tag)
	{
		try
		{
			if(defaultGroup != null)
			{
				defaultGroup.setDescription(tag);
				GroupLocalServiceUtil.updateGroup(defaultGroup);
			}			
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Convenience overload: default group, no parent, not hidden.
	 */
	public Layout addLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType) throws Exception
	{
		return addLayout(name, localizedNames, privateLayout, friendlyURL, layoutType, null, null);
	}
	
	public Layout addLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType, com.obviro.nva.portal.model.Group group) throws Exception
	{
		return addLayout(name, localizedNames, privateLayout, friendlyURL, layoutType, group, null);
	}
	
	public Layout addLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType, com.obviro.nva.portal.model.Group group, Layout parentLayout) throws Exception
	{
		return addLayout(name, localizedNames, privateLayout, friendlyURL, layoutType, group, parentLayout, false);
	}
	
	/**
	 * Unless reverting to defaults, returns null without creating anything when a layout in the
	 * same group and visibility already has this friendly URL. Otherwise it creates a portlet
	 * page, applies names and a column template, and records its plid. It also returns null when
	 * the URL is rejected, after logging the error. Other exceptions reach the caller.
	 * updateFirstRun runs first, so the account is marked even when no page is added.
	 */
	public Layout addLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType, com.obviro.nva.portal.model.Group group, Layout parentLayout, boolean isHidden) throws Exception
	{
		final boolean revertToDefaults = (actionRunnerType == ActionRunnerType.REVERT_TO_DEFAULTS);
		Layout retval = null;
		updateFirstRun();
		ServiceContext serviceContext = new ServiceContext();
		if (group == null)
		{
			// A null group means the default "Guest" group.
			group = new GroupImpl(defaultGroup);
		}
		boolean layoutExists = false;
		if(!revertToDefaults)
		{
			List<com.liferay.portal.model.Layout> existingLayouts = LayoutLocalServiceUtil.getLayouts(group.getGroupId(), privateLayout);
			if(CollectionUtils.isNotEmpty(existingLayouts))
			{
				for(com.liferay.portal.model.Layout existingLayout: existingLayouts)
				{
					// The match is exact and case-sensitive, and friendlyURL must not be null
					// whenever the group already has layouts.
					if(friendlyURL.equals(existingLayout.getFriendlyURL()))
					{
						layoutExists = true;
						break;
					}
				}
			}
		}
		if(revertToDefaults || !layoutExists)
		{
			try
			{
				// The group's creator becomes the owner, and the name is used as both name and
				// title. Without a parent the page goes to the top level.
				com.liferay.portal.model.Layout layout = LayoutLocalServiceUtil.addLayout(group.getCreatorUserId(), group.getGroupId(), privateLayout, parentLayout == null? LayoutConstants.DEFAULT_PARENT_LAYOUT_ID : parentLayout.getLayoutId(), name, name, "", "portlet", isHidden,	friendlyURL, serviceContext);
				layout.setNameMap(localizedNames);
				
				if(brandingPages == null)
				{
					brandingPages = Lists.newArrayList();
				}
				// The plid is recorded before the template update, so it stays in the list even if
				// updateLayout below throws.
				brandingPages.add(layout.getPlid());
				LayoutTypePortlet layoutTypePortlet = (LayoutTypePortlet) layout.getLayoutType();
				// Sets the template from the LayoutType enum with user id 0 and no permission
				// check. The change is saved by the updateLayout that follows.
				layoutTypePortlet.setLayoutTemplateId(0, layoutType.getTemplateId(), false);
				layout = LayoutLocalServiceUtil.updateLayout(layout);
				retval = new LayoutImpl(layout);
			}
			catch (LayoutFriendlyURLException e)
			{
				LOG.error("Error occurred while attempting to add layout. Name: " + name + " Friendly URL: " + friendlyURL + " Error type: " + e.getType(), e);
			}
		}
		return retval;
	}

	/**
	 * Reads the layouts of the opposite visibility and flips every one that is not hidden. For
	 * example, toPrivate=true reads the public layouts (!true = false), and each one has
	 * isPrivateLayout() false != true, so it becomes private. Hidden pages such as the login page
	 * stay where they are. Page counts are then refreshed for both sets.
	 */
	public void convertLayoutToPublicPrivate(boolean toPrivate)
	{
		try
		{
			List<com.liferay.portal.model.Layout> layouts = LayoutLocalServiceUtil.getLayouts(defaultGroup.getGroupId(), !toPrivate);
			for(com.liferay.portal.model.Layout layout : layouts)
			{
				if(!layout.isHidden() && layout.isPrivateLayout() != toPrivate)
				{
					layout.setPrivateLayout(toPrivate);
					LayoutLocalServiceUtil.updateLayout(layout);
				}
			}
			LayoutSetLocalServiceUtil.updatePageCount(defaultGroup.getGroupId(), true);
			LayoutSetLocalServiceUtil.updatePageCount(defaultGroup.getGroupId(), false);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}	
	
	/**
	 * Works on the private layout set of the default group. A null color falls back to BLUE. The
	 * powered-by values and the menu position go into keys prefixed with TS_KEY.
	 */
	public void setThemeSettings(ThemeColorScheme color, final ThemeMenuLayout position, String poweredByName, String poweredByURL)
	{
		try
		{
			LayoutSet set = LayoutSetLocalServiceUtil.getLayoutSet(defaultGroup.getGroupId(), true);
			UnicodeProperties props = set.getSettingsProperties();
			props.put(getThemeSettingKey("powered-by-setting"), poweredByName);
			props.put(getThemeSettingKey("powered-by-url"), poweredByURL);
			props.put(getThemeSettingKey("menu-position"), position == null ? null : position.getPosition());
			set.setColorSchemeId(color !=  null ? color.getId() : ThemeColorScheme.BLUE.getId());
			set.setSettingsProperties(props);
			LayoutSetLocalServiceUtil.updateLayoutSet(set);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		} 
	}
	
	/**
	 * Uses a plain key without the theme prefix, on the same private layout set as
	 * setThemeSettings.
	 */
	public void setSupportMenuProperty(String supportMenu)
	{
		try
		{
			LayoutSet set = LayoutSetLocalServiceUtil.getLayoutSet(defaultGroup.getGroupId(), true);
			UnicodeProperties props = set.getSettingsProperties();
			props.put("branding-support-menu", supportMenu);
			set.setSettingsProperties(props);
			LayoutSetLocalServiceUtil.updateLayoutSet(set);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		} 
	}

	private String getThemeSettingKey(String key)
	{
		return TS_KEY.concat(key);
	}
	
	/**
	 * Allows duplicates by default, so every call adds a new portlet instance.
	 */
	public String addPortlet(Layout layout, String portletId, ColumnPos column) throws Exception
	{
		return addPortlet(layout, portletId, column, true);
	}

	/**
	 * Returns the instance id of the added portlet, or of an existing one when duplicates are not
	 * allowed. With allowDuplicate false, any portlet whose id starts with the part before the
	 * first "_" plus "_" counts as present. "1234_WAR_netview" gives the prefix "1234_", and "56"
	 * has no "_", so it gives "56_". The layout is persisted only when something is added.
	 */
	public String addPortlet(Layout layout, String portletId, ColumnPos column, boolean allowDuplicate) throws Exception
	{
		LOG.info("Adding portlet to page layout: " + (layout == null ? null : layout.getFriendlyURL()) + " Portlet ID: " + portletId + " Column: " + column + " Allow Duplicate: " + allowDuplicate);
		LayoutImpl l = (LayoutImpl) layout;
		LayoutTypePortlet layoutTypePortlet = (LayoutTypePortlet) l.getWrapper().getLayoutType();
		boolean found = false;
		String instanceId = null;
		if(!allowDuplicate)
		{
			List<Portlet> allPortlets = layoutTypePortlet.getAllPortlets();
			if(CollectionUtils.isNotEmpty(allPortlets))
			{
				String portletIdPrefix = StringUtils.substringBefore(portletId, "_") + "_";
				for(Portlet p : allPortlets)
				{
					LOG.debug("Found existing portlet with ID " + p.getPortletId());
					if(p.getPortletId().startsWith(portletIdPrefix))
					{
						found = true;
						// Does not break, so when several portlets match, the instance id of the
						// last one wins.
						instanceId = p.getInstanceId();
					}
				}
			}
		}
		if(allowDuplicate || !found)
		{
			LOG.debug("Calling liferay API LayoutTypePortlet.addPortletId(0, " + portletId + ", " + column.getColumnId() + ", -1, false)");
			// Adds the portlet with user id 0 and no permission check and returns the new instance
			// id, which may be null.
			instanceId = layoutTypePortlet.addPortletId(0, portletId, column.getColumnId(), -1, false);
			try
			{
				// Registers resources for the new instance id, or for portletId when that id is
				// null. A failure is ignored so that the layout is still saved.
				addResources(l.getWrapper(), instanceId != null ? instanceId: portletId);
			}
			catch (Throwable t)
			{
				
			}
			try
			{
				// Replaces the wrapper with the persisted layout so later calls on this Layout
				// work on the stored version.
				l.setWrapper(LayoutLocalServiceUtil.updateLayout(l.getWrapper()));
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			updateFirstRun();
		}
		return instanceId;
	}
	
	/**
	 * Changes only the in-memory type settings of the wrapper and adds no resources. Nothing is
	 * stored until commitPortlets is called with the same Layout.
	 */
	public void addPortlets(Layout layout, String[] portletIds, ColumnPos pos)
	{
		LayoutImpl l = (LayoutImpl) layout;
		LayoutTypePortlet layoutTypePortlet = (LayoutTypePortlet) l.getWrapper().getLayoutType();
		try
		{
			layoutTypePortlet.addPortletIds(0, portletIds, pos.getColumnId(), false);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	public void commitPortlets(Layout layout)
	{
		LayoutImpl l = (LayoutImpl) layout;
		try
		{
			// Persists only the type settings, through updateLayout, and keeps the returned layout
			// in the wrapper.
			l.setWrapper(updateLayout(l.getWrapper()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the id "<n>_WAR_netview"; for example 42 gives "42_WAR_netview". Duplicates are
	 * allowed.
	 */
	public String addPortlet_Redcell(Layout layout, int portletId, ColumnPos column) throws Exception
	{
		return addPortlet(layout, portletId + "_WAR_netview", column);
	}

	public String addPortlet(Layout layout, IPortletIdentifier portlet, ColumnPos column) throws Exception
	{
		return addPortlet(layout, portlet.getResolvedId(), column);
	}

	/**
	 * Adds portlet "56" as a new instance and, when asked, hides its border through that
	 * instance's preferences.
	 */
	public String addPortlet_JournalContent(Layout layout, ColumnPos column, boolean isBorderVisible) throws Exception
	{
		String pid = addPortlet(layout, "56", column);
		if(!isBorderVisible)
		{
			removePortletBorder(layout, pid);
		}
		return pid;
	}	
	
	/**
	 * The empty article id makes addArticle generate one. The group must not be null.
	 */
	public void addJournalArticle(String title, String xmlImportFile, com.obviro.nva.portal.model.Group group) throws Exception
	{
		addArticle(group.getGroupId(), "", title, xmlImportFile);
		updateFirstRun();		
	}
	
	@SuppressWarnings({ "deprecation", "unused" })
	public void checkAndSeedTermsOfUseIfRequired()
	{
		try
		{
			// The fixed article id makes this check-then-add safe to repeat, because a second call
			// finds the article and returns.
			if(JournalArticleLocalServiceUtil.hasArticle(defaultGroup.getGroupId(), "TERMS-OF-USE"))
			{
				return;
			}
			addArticle(defaultGroup.getGroupId(), "TERMS-OF-USE", "Terms of Use", "/imports/termsofuse.xml");
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
	}

	/**
	 * Adds an approved article with the content of a class path resource; an empty article id is
	 * generated.
	 */
	@SuppressWarnings("deprecation")
	private void addArticle(long groupId, String articleId, String title, String resource) throws Exception
	{
		// The new article gets group and guest permissions and is scoped to the target group in
		// the default company.
		ServiceContext serviceContext = new ServiceContext();
		serviceContext.setCompanyId(defaultCompanyId);
		serviceContext.setScopeGroupId(groupId);
		serviceContext.setAddGroupPermissions(true);
		serviceContext.setAddGuestPermissions(true);
		Map<Locale, String> titleMap = new HashMap<Locale, String>();
		setLocalizedValue(titleMap, title);
		String content = "";
		// A path that starts with "/" is resolved from the class path root. When the resource is
		// missing, the article is created with empty content.
		InputStream is = this.getClass().getResourceAsStream(resource);
		if(is != null)
		{
			content = IOUtils.toString(is);
		}
		// articleId.isEmpty() turns on id generation, so an empty id gets a generated one. The
		// article's own id and version are read back from the returned object.
		JournalArticle article = JournalArticleLocalServiceUtil.addArticle(defaultUserId, groupId, 0, 0, articleId, articleId.isEmpty(), 1.0, titleMap, null, content, "general", "", "", "", 1, 1, 2012, 0, 0, 0, 0, 0, 0, 0, true, 0, 0, 0, 0, 0, true, true, false, "", null, null, "", serviceContext);
		// Approves the version just created so that it is published without waiting for workflow.
		JournalArticleLocalServiceUtil.updateStatus(defaultUserId, groupId, article.getArticleId(), article.getVersion(), WorkflowConstants.STATUS_APPROVED, "", serviceContext);
	}
	
	/**
	 * Stores the value under the default locale and also under US when the default differs. For
	 * example, a default of fr_FR gives two entries and en_US gives one.
	 */
	protected void setLocalizedValue(Map<Locale, String> map, String value)
	{
		Locale locale = LocaleUtil.getDefault();
		map.put(locale, value);

		if (!locale.equals(Locale.US))
		{
			map.put(Locale.US, value);
		}
	}	

	/**
	 * Returns false on any failure without logging it.
	 */
	public boolean deletePortalLogo()
	{
		try 
		{
			CompanyLocalServiceUtil.deleteLogo(defaultCompanyId);
			return true;
		} 
		catch (Throwable t) 
		{
			return false;
		}
	}

	/**
	 * Each public overload passes exactly one non-null source to the private method.
	 */
	public boolean updatePortalLogo(File file)
	{
		return updatePortalLogo(file, null, null);
	}
	
	public boolean updatePortalLogo(InputStream stream)
	{
		return updatePortalLogo(null, null, stream);
	}
	
	public boolean updatePortalLogo(byte[] image)
	{
		return updatePortalLogo(null, image, null);
	}
	@SuppressWarnings("unused")
	private boolean updatePortalLogo(File fileImage, byte[] byteImage, InputStream imageStream)
	{
		try 
		{
			if(fileImage != null)
			{
				CompanyLocalServiceUtil.updateLogo(defaultCompanyId, fileImage);
			}
			else if(byteImage != null)
			{
				CompanyLocalServiceUtil.updateLogo(defaultCompanyId, byteImage);
			}
			else if(imageStream != null)
			{
				CompanyLocalServiceUtil.updateLogo(defaultCompanyId, imageStream);
			}
			return true;
		} 
		catch (Throwable t)
		{
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Change the name of the account of the primary company in Liferay.
	 */
	public boolean updateDefaultCommunityName(String name)
	{
		try 
		{
			// Reaches the account through the default company's account id.
			final Account account = AccountLocalServiceUtil.getAccount(CompanyLocalServiceUtil.getCompany(defaultCompanyId).getAccountId());
			account.setName(name);
			AccountLocalServiceUtil.updateAccount(account);
			return true;
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
			return false;
		}
	}

	public String getDefaultCommunityName()
	{
		try 
		{
			// Returns null on any failure.
			return CompanyLocalServiceUtil.getCompany(defaultCompanyId).getName();
		} 
		catch (Throwable t) 
		{
			return null;
		}
	}

	/**
	 * Change the mx and web id of the primary company in Liferay
	 */
	public boolean updateMx(String mx)
	{
		try
		{
			// Sets the mx and the web id to the same value. Failures return false without logging.
			Company company = CompanyLocalServiceUtil.getCompany(defaultCompanyId);
			company.setMx(mx);
			company.setWebId(mx);
			CompanyLocalServiceUtil.updateCompany(company);
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * A null host is ignored. Only the virtual host entry with layout set id 0 for the default
	 * company is updated.
	 */
	public void updateVirtualHost(String hostOrIp)
	{
		if(hostOrIp != null)
		{
			try
			{
				VirtualHost vh = VirtualHostLocalServiceUtil.getVirtualHost(defaultCompanyId, 0);
				if(vh != null)
				{
					vh.setHostname(hostOrIp);
					VirtualHostLocalServiceUtil.updateVirtualHost(vh);
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}		
	}
	

	/**
	 * Restores the saved page ids only when previousId contains "-" and its part before the first
	 * "-" equals that of brandingId. For example, "acme-2" against a previous "acme-1" compares
	 * "acme" with "acme", and so does "acme" against "acme-1". Otherwise brandingPages is left as
	 * it is. A parse failure is swallowed, and any ids read before it stay in the list.
	 */
	private void initBrandingPages()
	{
		try
		{
			if(previousId != null && previousId.indexOf("-") > -1 && brandingId.split("-")[0].equals(previousId.split("-")[0]))
			{
				PortletPreferences prefs = PortalServiceImpl.getGlobalPreferences();
				String[] ids = prefs.getValues(BRANDING_PAGES, null);
				if(ids != null && ids.length > 0)
				{
					brandingPages = Lists.newArrayList();
					for(String id: ids)
					{
						brandingPages.add(Long.parseLong(id));
					}
				}
			}
		}
		catch (Exception e)
		{
			//Do not do anything.
		}
	}

	/**
	 * Saves brandingPages to the global preferences. A null or empty list resets the key instead
	 * of storing an empty array.
	 */
	public void updateBrandingRun()
	{
		String[] ids = null;
		if(CollectionUtils.isNotEmpty(brandingPages))
		{
			ids = new String[brandingPages.size()];
			for(int i = 0; i < brandingPages.size(); i++)
			{
				ids[i] = String.valueOf(brandingPages.get(i));
			} 
		}
		try 
		{
			PortletPreferences prefs = PortalServiceImpl.getGlobalPreferences();
			if(ids == null)
			{
				prefs.reset(BRANDING_PAGES);
			}	
			else
			{
				prefs.setValues(BRANDING_PAGES, ids);				
			}
			PortalServiceImpl.updateGlobalPreferences(prefs);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * For public layouts, everything is deleted except "/login". For private layouts, the default
	 * page is kept. When brandingPages is known, only the pages listed in it are deleted; when it
	 * is null, every private page except the default one goes. A failure on one layout is ignored
	 * and the loop continues.
	 */
	@SuppressWarnings("unused")
	private void removeLayouts(List<com.liferay.portal.model.Layout> layouts, long defaultPlid, boolean isPublic)
	{
		for(final com.liferay.portal.model.Layout layout : layouts)
		{
			try
			{
				if((defaultPlid == layout.getPlid() && !isPublic) || (brandingPages != null && !brandingPages.contains(layout.getPlid()) && !isPublic) || (isPublic && "/login".equals(layout.getFriendlyURL())))
				{
					continue;
				}
				LayoutLocalServiceUtil.deleteLayout(layout);
			}
			catch (Throwable e)
			{
				
			}
		}
	}
	
	/**
	 * Restores the recorded pages first so that only branding pages are removed from the private
	 * set. The public defaultPlid is computed but the public branch does not check it. Failures
	 * while fetching plids or layouts reach the caller.
	 */
	public void removeEverything() throws Exception
	{		
		initBrandingPages();
		long defaultPlid = LayoutLocalServiceUtil.getDefaultPlid(defaultGroup.getGroupId(), false);
		removeLayouts(LayoutLocalServiceUtil.getLayouts(defaultGroup.getGroupId(), false), defaultPlid, true);
		
		defaultPlid = LayoutLocalServiceUtil.getDefaultPlid(defaultGroup.getGroupId(), true);
		removeLayouts(LayoutLocalServiceUtil.getLayouts(defaultGroup.getGroupId(), true), defaultPlid, false);

		try
		{
			// Page counts are refreshed after deleting, and the recorded list is then cleared so
			// the next run starts empty.
			LayoutSetLocalServiceUtil.updatePageCount(defaultGroup.getGroupId(), false);
			LayoutSetLocalServiceUtil.updatePageCount(defaultGroup.getGroupId(), true);
		}
		catch (Throwable e)
		{			
		}
		brandingPages = null;
	}
	
	/**
	 * Persists the given layout as it is, ignoring any error.
	 * 
	 * @param layout - Object to save.
	 */
	public void saveLayout(com.liferay.portal.model.Layout layout)
	{
		try
		{
			LayoutLocalServiceUtil.updateLayout(layout);
		}
		catch (Throwable e)
		{}		
	}

	/**
	 * Sets the active flag of each portlet in the default company. A failure on one id is skipped
	 * and the rest still run, and a null array does nothing.
	 */
	public void updateStateForPortlets(boolean isActive, IPortletIdentifier... portlets)
	{
		if(portlets != null)
		{
			for(IPortletIdentifier pid : portlets)
			{
				try
				{
					PortletLocalServiceUtil.updatePortlet(defaultCompanyId, pid.getResolvedId(), null, isActive);
				}
				catch (Throwable e)
				{
				}
			}
		}
	}
	
	/**
	 * Same as the varargs version, for raw portlet ids.
	 */
	public void updateStateForPortlets(boolean isActive, List<String> ids)
	{
		if(ids != null && !ids.isEmpty()) 
		{
			for(String id : ids)
			{
				try
				{
					PortletLocalServiceUtil.updatePortlet(defaultCompanyId, id, null, isActive);
				}
				catch (Throwable e)
				{
					
				}
			}
		}
	}
	
	/**
	 * While isFirstRun is null, each call updates the password policy, loads the stored branding
	 * id into previousId and returns whether it equals brandingId. Any failure returns false. Once
	 * updateFirstRun has set the flag, the cached value is returned.
	 */
	public boolean hasImportedPreviously()
	{
		if (isFirstRun == null)
		{
			try
			{
				updatePasswordPolicy(true);
				previousId = AccountLocalServiceUtil.getAccount(CompanyLocalServiceUtil.getCompany(defaultCompanyId).getAccountId()).getUserName();
				return brandingId.equals(previousId);
			}
			catch (Throwable e)
			{
				return false;
			}
		}
		return isFirstRun;
	}
	
	public String getPreviousBrandingId()
	{
		return previousId;
	}

	/**
	 * When this branding id has not been stored yet, writes it into the account user name and sets
	 * isFirstRun. Later calls then see true and write nothing.
	 */
	private void updateFirstRun()
	{
		try
		{
			if(!hasImportedPreviously())
			{
				final Account ac = AccountLocalServiceUtil.getAccount(CompanyLocalServiceUtil.getCompany(defaultCompanyId).getAccountId());
				ac.setUserName(brandingId);
				AccountLocalServiceUtil.updateAccount(ac);
				isFirstRun = true;
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Sets show-borders to false. When storing through the preferences object fails, it saves them
	 * instead as layout-owned preferences keyed by the layout's plid.
	 */
	public void removePortletBorder(Layout layout, String portletId) throws Exception
	{
		javax.portlet.PortletPreferences portletSetup;
		portletSetup = PortletPreferencesFactoryUtil.getLayoutPortletSetup(((LayoutImpl)layout).getWrapper(), portletId);
		portletSetup.setValue("portlet-setup-show-borders", String.valueOf(Boolean.FALSE));
		try
		{
			portletSetup.store();
		}
		catch (Throwable t)
		{
			PortletPreferencesLocalServiceUtil.updatePreferences(0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(), portletId, portletSetup);
		}
	}

	public PortletPreferences getPreferences(Layout layout, String portletId) throws Exception
	{
		return PortletPreferencesFactoryUtil.getLayoutPortletSetup(((LayoutImpl)layout).getWrapper(), portletId);
	}
	
	/**
	 * The root portlet id drops any instance suffix. The primary key combines the plid and the
	 * full portlet id. Portlet actions and group and guest permissions are added.
	 */
	protected void addResources(com.liferay.portal.model.Layout layout, String portletId) throws Exception
	{
		String rootPortletId = PortletConstants.getRootPortletId(portletId);
		String portletPrimaryKey = PortletPermissionUtil.getPrimaryKey(layout.getPlid(), portletId);

		ResourceLocalServiceUtil.addResources(layout.getCompanyId(), layout.getGroupId(), 0, rootPortletId, portletPrimaryKey, true, true, true);
	}
	
	protected void removeResources(com.liferay.portal.model.Layout layout, String portletId) throws Exception
	{
		String rootPortletId = PortletConstants.getRootPortletId(portletId);
		String portletPrimaryKey = PortletPermissionUtil.getPrimaryKey(layout.getPlid(), portletId);
		// Deletes only the individual-scope resource built from the same primary key that
		// addResources uses.
		ResourceLocalServiceUtil.deleteResource(layout.getCompanyId(), rootPortletId, ResourceConstants.SCOPE_INDIVIDUAL, portletPrimaryKey);
	}	
	
	protected com.liferay.portal.model.Layout updateLayout(com.liferay.portal.model.Layout layout) throws Exception
	{
		// Saves only the type settings, addressed by group, visibility and layout id; other
		// changed fields of the object are not written.
		return LayoutLocalServiceUtil.updateLayout(layout.getGroupId(), layout.isPrivateLayout(), layout.getLayoutId(), layout.getTypeSettings());
	}

	public DefaultLayoutItem getDefaultHomePage() throws Exception
	{
		return getDefaultHomePage(null, null);
	}
	
	/**
	 * Looks for the default private page. When its plid is 0 or the lookup fails, it creates a
	 * private "/home" page named name, or "Home", using COLUMNS_2_i. The type comes from the page
	 * template when the page is a portlet page, and is COLUMNS_2_i otherwise. It returns null when
	 * no page is found, for example when a "/home" page already exists and addLayout skips it.
	 */
	public DefaultLayoutItem getDefaultHomePage(String name, Map<Locale, String> localizedNames) throws Exception
	{	
		long plid = 0;
		try
		{
			plid = LayoutLocalServiceUtil.getDefaultPlid(defaultGroup.getGroupId(), true);
		}
		catch(Throwable e)
		{			
		}		
		com.liferay.portal.model.Layout defaultLayout = null;
		LayoutType type = LayoutType.COLUMNS_2_i;		
		if(plid != 0)
		{
			defaultLayout = LayoutLocalServiceUtil.getLayout(LayoutLocalServiceUtil.getDefaultPlid(defaultGroup.getGroupId(), true));
		}
		else
		{
			if(name == null)
			{
				name = "Home";
			}
			final Layout l = addLayout(name, localizedNames, true, "/home", type);
			if(l != null)
			{
				defaultLayout = LayoutLocalServiceUtil.getLayout(l.getPlid());
			}
		}		
		if(defaultLayout != null)
		{
			type = defaultLayout.isTypePortlet() ? LayoutType.getTypeFor(((LayoutTypePortlet)defaultLayout.getLayoutType()).getLayoutTemplateId()) : LayoutType.COLUMNS_2_i;
			return new DefaultLayoutItem(this, defaultLayout.getName(Locale.getDefault()), localizedNames, defaultLayout.getFriendlyURL(), type);
		}
		return null;
	}	

	/**
	 * Tries the public URLs "/login", "/login-" and "/home" in that order, falling through on each
	 * lookup failure. When a page is found and any login property differs, every property is
	 * rewritten to the login shape. For example, a found "/home" page lacks "login" in its URL, so
	 * it is renamed "/login" and hidden. It returns true when a page was found, and also when that
	 * rewrite throws, and false when no page exists.
	 */
	public boolean hasLoginPage()
	{
		com.liferay.portal.model.Layout l;
		try
		{
			l = null;
			try
			{
				l = LayoutLocalServiceUtil.getFriendlyURLLayout(defaultGroup.getGroupId(), false, "/login");
			}
			catch(Throwable t)
			{
				try
				{
					l = LayoutLocalServiceUtil.getFriendlyURLLayout(defaultGroup.getGroupId(), false, "/login-");
				}
				catch(Throwable tt)
				{
					try
					{
						l  = LayoutLocalServiceUtil.getFriendlyURLLayout(defaultGroup.getGroupId(), false, "/home");					
					}
					catch(Throwable e)
					{
						
					}
				}				
			}
			if(l != null && (!l.isHidden() || l.getPriority() != 0 || l.getLayoutId() != 1 || !l.getFriendlyURL().contains("login") || !l.getTypeSettings().equals(LOGIN_LAYOUT_TYPE_SETTINGS)))
			{
				l.setHidden(true);
				l.setThemeId("classic");
				l.setLayoutId(1);
				l.setPriority(0);
				l.setFriendlyURL("/login");
				l.setName("Login", Locale.US);
				l.setTypeSettings(LOGIN_LAYOUT_TYPE_SETTINGS);
				l = LayoutLocalServiceUtil.updateLayout(l);
				System.out.println("Fixed login page");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return true;
		}		
		return l == null ? false : true;
	}

	/**
	 * Builds an item for a page only; nothing is stored until the item goes through commit.
	 */
	public LayoutItem<?> addPageLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType)
	{
		return new LayoutItem<>(this, name, localizedNames, privateLayout, friendlyURL, layoutType);
	}

	public LayoutItem<?> addPageLayout(String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType, boolean isHidden)
	{
		final LayoutItem<?> li =  new LayoutItem<>(this, name, localizedNames, privateLayout, friendlyURL, layoutType);
		li.hidden(isHidden);
		return li;
	}
	
	/**
	 * Builds a parent and child page pair as one item to commit.
	 */
	public LayoutItem<?> addLinkedParent(String parentName, String childName, String friendlyURL, String childFriendlyURL, LayoutType layoutType)
	{
		return new LinkedLayoutItem(this, parentName, childName, friendlyURL, childFriendlyURL, layoutType);
	}

	public LayoutItem<?> addChildPageLayout(Layout parentLayout, String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType)
	{
		return new LayoutItem<>(this, name, localizedNames, privateLayout, friendlyURL, layoutType, parentLayout);
	}

	/**
	 * The item must be a LayoutItem, otherwise the cast throws. The result is cast unchecked to
	 * the caller's type.
	 */
	public <T> T commit(AbstractBrandingItem item) throws Exception
	{
		if(secure == null)
		{
			secure = new SecureBrandingImpl(this, actionRunnerType);
		}
		return (T) secure.commitLayoutItem((LayoutItem<?>)item);
	}

	public void setActionRunnerType(ActionRunnerType type)
	{
		this.actionRunnerType = type;
	}	
	
    /**
     * Removes the portlet with the given portletId from ALL of the
     * layouts for the current group.
     *
     * @param portletId  The portletId of the portlet to remove.
     */
    public void remotePortletFromAllLayouts(String portletId) 
    {
        LOG.debug("removePortletFromAllLayouts> START");
        LOG.debug("  portletId: " + portletId);
        
        try 
        {
        	// Remove from pages not private to the group.
            LOG.debug("removing portlet from layout not private to the group");
        	// Public pages are searched first, then private ones. Ids match ignoring case, the
        	// given portletId is removed, and the layout is saved after each removal. Only
        	// SystemException is caught; other exceptions reach the caller.
        	List<com.liferay.portal.model.Layout> layouts = LayoutLocalServiceUtil.getLayouts(defaultGroup.getGroupId(), false);
        	for( final com.liferay.portal.model.Layout layout : layouts )
        	{
        		LOG.debug("layout: " + layout);
        		LayoutTypePortlet layoutTypePortlet = (LayoutTypePortlet)layout.getLayoutType();
        		List<String> layoutPortletIds = layoutTypePortlet.getPortletIds();
        		for( String layoutPortletId : layoutPortletIds)
        		{
        			LOG.debug("layoutPortletId: " + layoutPortletId);
        			if(layoutPortletId.equalsIgnoreCase(portletId))
        			{
        				LOG.debug("layoutPortetId matched portletId!  Removing portlet...");
        				layoutTypePortlet.removePortletId(defaultUser.getUserId(), portletId);
    					LayoutLocalServiceUtil.updateLayout(layout);
        			}
        		}
        	}

        	// Remove from pages private to the group.
            LOG.debug("removing portlet from layout private to the group");
        	layouts = LayoutLocalServiceUtil.getLayouts(defaultGroup.getGroupId(), true);
        	for( final com.liferay.portal.model.Layout layout : layouts )
        	{
        		LOG.debug("layout: " + layout);
        		LayoutTypePortlet layoutTypePortlet = (LayoutTypePortlet)layout.getLayoutType();
        		List<String> layoutPortletIds = layoutTypePortlet.getPortletIds();
        		for( String layoutPortletId : layoutPortletIds)
        		{
        			LOG.debug("layoutPortletId: " + layoutPortletId);
        			if(layoutPortletId.equalsIgnoreCase(portletId))
        			{
        				LOG.debug("layoutPortetId matched portletId!  Removing portlet...");
        				layoutTypePortlet.removePortletId(defaultUser.getUserId(), portletId);
    					LayoutLocalServiceUtil.updateLayout(layout);
        			}
        		}
        	}
        } 
        catch (SystemException e) 
        {
        	LOG.error("SystemException while removing portlet from all layouts!");
			e.printStackTrace();
		}
    }

    /**
     * Removes the portlet with the given portletId from the HOME
     * layout for the current group.
     * 
     * Note: Portlets whose id starts with the given portletId followed
     * by an underscore are removed as well.
     *
     * @param portletId  The portletId of the portlet to remove.
     */
    public void removePortletFromHomePage(String portletId) 
    {
        LOG.debug("removePortletFromAllLayouts> START");
        LOG.debug("  portletId: " + portletId);
        
        try 
        {          
        	List<com.liferay.portal.model.Layout> layouts = LayoutLocalServiceUtil.getLayouts(defaultGroup.getGroupId(), false);
        	// The list is reassigned here, so only private pages are searched. Matching ignores
        	// case for equal ids, but the "portletId_" prefix test is case-sensitive; for example
        	// "56" also removes "56_INSTANCE_x".
        	layouts = LayoutLocalServiceUtil.getLayouts(defaultGroup.getGroupId(), true);
        	for( final com.liferay.portal.model.Layout layout : layouts )
        	{
        		if(layout.getFriendlyURL().equals("/home"))
        		{
	        		LayoutTypePortlet layoutTypePortlet = (LayoutTypePortlet)layout.getLayoutType();
	        		List<String> layoutPortletIds = layoutTypePortlet.getPortletIds();
	        		for( String layoutPortletId : layoutPortletIds)
	        		{
	        			LOG.debug("layoutPortletId: " + layoutPortletId);
	        			// if equals or starts with
	        			if( layoutPortletId.equalsIgnoreCase(portletId) || layoutPortletId.startsWith(portletId + "_"))
	        			{
	        				LOG.debug("removing portlet: " + layoutPortletId);
	        				layoutTypePortlet.removePortletId(defaultUser.getUserId(), layoutPortletId);
        					LayoutLocalServiceUtil.updateLayout(layout);
	        			}
	        		}
        		}
        	}
        } 
        catch (SystemException e) 
        {
        	LOG.error("SystemException while removing portlet from all layouts!");
			e.printStackTrace();
		}
    }

    /**
     * Sets the same two company preferences as the no-argument version, but to the given path.
     */
    public void changeURLRouting(String urlSuffix)
    {
        try
		{
			PortletPreferences prefs = PortalPreferencesLocalServiceUtil.getPreferences(defaultCompanyId, defaultCompanyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			if (prefs != null)
			{
				prefs.setValue("default.landing.page.path", urlSuffix);
				prefs.setValue("company.default.home.url", urlSuffix);
				prefs.store();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
    }   
    
    /**
     * Points the landing page and home URL back at "/group/root".
     */
    public void defaultURLRouting()
    {
    	changeURLRouting();
    }
}
