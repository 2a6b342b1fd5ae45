/*
 * Adapts Liferay's local services to the PortalService interface. It covers user lookup and
 * updates, role creation and permission grants, mail, dockbar and account-creation preferences,
 * portlet lookup on the current page, document-library audio clips, portal URLs, countries and
 * locales. Most methods catch every Throwable, print or log it, and return null, false, -1, 0 or
 * an empty collection, so callers must check results rather than expect exceptions. Mail and
 * account settings are written twice: once into the company portlet preferences of
 * DEFAULT_PORTLET_ID and once into the portal preferences object, each in its own try block.
 * Page-bound methods read the layout and theme display from PortletFacesContext and return null or
 * false when there is none.
 */
package com.obviro.nva.portal;

import com.obviro.common.binder.Factory;
import com.obviro.nva.AdapterFactory;
import com.obviro.nva.function.RoleFunction;
import com.obviro.nva.function.UserFunction;
import com.obviro.nva.portal.model.AudioFile;
import com.obviro.nva.portal.model.GroupImpl;
import com.obviro.nva.portal.model.Role;
import com.obviro.nva.portal.model.UserModel;
import com.obviro.nva.portlet.IPortletIdentifier;
import com.obviro.nva.portlet.IPortletUser;
import com.obviro.synergy.dm.auth.IAppAuthService;
import com.obviro.synergy.dm.auth.model.RCUserCred;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.model.Country;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.Layout;
import com.liferay.portal.model.Organization;
import com.liferay.portal.model.Portlet;
import com.liferay.portal.model.ResourceConstants;
import com.liferay.portal.model.RoleConstants;
import com.liferay.portal.model.User;
import com.liferay.portal.security.auth.PrincipalThreadLocal;
import com.liferay.portal.security.permission.ActionKeys;
import com.liferay.portal.service.CompanyLocalServiceUtil;
import com.liferay.portal.service.CountryServiceUtil;
import com.liferay.portal.service.GroupLocalServiceUtil;
import com.liferay.portal.service.LayoutLocalServiceUtil;
import com.liferay.portal.service.OrganizationLocalServiceUtil;
import com.liferay.portal.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.service.PortletLocalServiceUtil;
import com.liferay.portal.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.service.RoleLocalServiceUtil;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portal.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.service.UserLocalServiceUtil;
import com.liferay.portal.util.PortalUtil;
import com.liferay.portal.util.PortletKeys;
import com.liferay.portlet.documentlibrary.model.DLFileEntry;
import com.liferay.portlet.documentlibrary.service.DLAppServiceUtil;
import com.liferay.portlet.documentlibrary.service.DLFileEntryLocalServiceUtil;
import com.liferay.portlet.documentlibrary.util.DLUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.portlet.PortletPreferences;

import org.evmevik.liferayadapter.ThemeDisplayClone;
import org.evmevik.portletfaces.context.PortletFacesContext;

/**
 * Default implementation of {@link PortalService}. NMI method implementations
 * mapped to Liferay interfaces.
 */
public class PortalServiceImpl implements PortalService {

	/**
	 * Shared logger, also reachable by other classes because it is public.
	 */
	public static final Log LOG = LogFactoryUtil
			.getLog(PortalServiceImpl.class);

	/**
	 * Portlet id under which company-wide and global settings are stored, always with owner type
	 * company and plid 0.
	 */
	public static final String DEFAULT_PORTLET_ID = "LIFERAY_PORTAL";

	/**
	 * Preference keys for the mail and dockbar settings that the setters below write, some into
	 * both preference stores.
	 */
	static final String PREF_ADMIN_FROM_EMAIL = "admin.email.from.address";

	static final String PREF_ADMIN_FROM_NAME = "admin.email.from.name";

	static final String PREF_SMTP_HOST = "mail.session.mail.smtp.host";

	static final String PREF_SMTP_PORT = "mail.session.mail.smtp.port";

	static final String PREF_SMTP_USERNAME = "mail.session.mail.smtp.user";

	static final String PREF_SMTP_PASSWORD = "mail.session.mail.smtp.password";

	static final String PREF_SMTP_PROTOCOL = "mail.session.mail.transport.protocol";

	static final String PREF_SMTP_PROTOCOL_SMTP = "smtp";

	static final String PREF_SMTP_PROTOCOL_SMTPS = "smtps";

	static final String PREF_MAIL_ADVANCED_PROPERTIES = "mail.session.mail.advanced.properties";

	static final String PREF_STRANGER_ACCOUNT_CREATE = "company.security.strangers";

	/**
	 * Marker that setAnonymousAccountCreation writes when it first changes the stranger setting;
	 * while the marker is present, later calls change nothing in that store.
	 */
	static final String PREF_STRANGER_ACCOUNT_CREATE_PREV = "company.security.strangers.updated";

	static final String PREF_DOCKBAR_HIDE_PORTLETS = "branding.dockbar.hide.portlets";

	static final String PREF_DOCKBAR_ADD_PORTLETS = "branding.dockbar.add.portlets";

	static final String PREF_DOCKBAR_HIDE_COMMUNITIES = "branding.dockbar.hide.communities";

	/**
	 * Class names used as resource names when granting permissions in createSudoAdmin.
	 */
	static final String CLS_USER = "com.liferay.portal.model.User";

	static final String CLS_ROLE = "com.liferay.portal.model.Role";

	static final String CLS_GROUP = "com.liferay.portal.model.Group";

	static final String CLS_LAYOUT = "com.liferay.portal.model.Layout";

	static final String ACTION_ASSIGN_MEMBERS_ID = "2";

	@Override
	public <T extends IPortletUser> T getUser(long userId) {
		try {
			return (T) UserFunction.getInstance().apply(
					UserLocalServiceUtil.getUser(userId));
		} catch (Throwable t) {
			LOG.error(t.getMessage(), t);
			return null;
		}
	}

	@Override
	public <T extends IPortletUser> T getUserByUserName(String username) {
		// Looks up the user in the portal's default company.
		return getUserByUserName(username, PortalUtil.getDefaultCompanyId());
	}

	public <T extends IPortletUser> T getUserByUserName(String username,
			long companyId) {
		try {
			return (T) UserFunction.getInstance().apply(
					UserLocalServiceUtil.getUserByScreenName(companyId,
							username));
		} catch (Exception e) {
			// Only when the screen-name lookup throws and the name is exactly "admin": scans
			// company users at positions 0 to 99 and returns the first active one whose UserModel
			// reports isAdmin. Any other name, or no match, gives null.
			if ("admin".equals(username)) {
				try {
					List<User> users = UserLocalServiceUtil.getCompanyUsers(
							companyId, 0, 100);
					if (users != null && users.size() > 0) {
						for (User u : users) {
							if (u.isActive()) {
								UserModel ul = UserFunction.getInstance()
										.apply(u);
								if (ul.isAdmin()) {
									return (T) ul;
								}
							}
						}
						return null;
					} else {
						return null;
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				return null;
			} else {
				return null;
			}
		}
	}

	/**
	 * @see com.obviro.nva.portal.PortalService#getDefaultCompanyId()
	 */
	public long getDefaultCompanyId() {
		return PortalUtil.getDefaultCompanyId();
	}

	public long getDefaultUserId() {
		try {
			// Returns -1 when the lookup fails; createRole passes that value straight to addRole
			// as the creating user.
			return UserLocalServiceUtil.getDefaultUserId(PortalUtil
					.getDefaultCompanyId());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return -1;
	}

	/**
	 * @see com.obviro.nva.portal.PortalService#updateEmailNotifications(java.lang.String,
	 *      java.lang.String)
	 */
	public void updateEmailNotifications(String senderName, String senderEmail) {
		try {
			// Writes the sender into the company portlet preferences first and then into the
			// portal preferences. Each block has its own try, so a failure in the first block
			// still lets the second run. The email is always set; a null sender name keeps the
			// stored name in both stores.
			PortletPreferences prefs = PortletPreferencesLocalServiceUtil
					.getPreferences(getDefaultCompanyId(),
							getDefaultCompanyId(),
							PortletKeys.PREFS_OWNER_TYPE_COMPANY, 0L,
							DEFAULT_PORTLET_ID);
			prefs.setValue(PREF_ADMIN_FROM_EMAIL, senderEmail);
			if (senderName != null) {
				prefs.setValue(PREF_ADMIN_FROM_NAME, senderName);
			}
			PortletPreferencesLocalServiceUtil.updatePreferences(
					getDefaultCompanyId(),
					PortletKeys.PREFS_OWNER_TYPE_COMPANY, 0L,
					DEFAULT_PORTLET_ID, prefs);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			PortletPreferences prefs = PortalPreferencesLocalServiceUtil
					.getPreferences(getDefaultCompanyId(),
							getDefaultCompanyId(),
							PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			prefs.setValue(PREF_ADMIN_FROM_EMAIL, senderEmail);
			if (senderName != null) {
				prefs.setValue(PREF_ADMIN_FROM_NAME, senderName);
			}
			prefs.store();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static PortletPreferences getGlobalPreferences() throws Exception {
		// Global preferences use company id 0 and owner id 0, unlike getPortalPreferences, which
		// uses the default company id for both.
		return PortletPreferencesLocalServiceUtil.getPreferences(0L, 0L,
				PortletKeys.PREFS_OWNER_TYPE_COMPANY, 0L, DEFAULT_PORTLET_ID);
	}

	public static void updateGlobalPreferences(PortletPreferences prefs) {
		try {
			// On SystemException this falls back to storing the preferences object directly and
			// ignores any failure of that store; other exceptions propagate to the caller.
			PortletPreferencesLocalServiceUtil.updatePreferences(0L,
					PortletKeys.PREFS_OWNER_TYPE_COMPANY, 0L,
					DEFAULT_PORTLET_ID, prefs);
		} catch (SystemException e) {
			e.printStackTrace();
			try {
				prefs.store();
			} catch (Exception e1) {
			}
		}
	}

	public void updatePortalPreferences(PortletPreferences prefs) {
		try {
			// Same fallback as updateGlobalPreferences but keyed by the default company; this is
			// the writer that pairs with getPortalPreferences.
			PortletPreferencesLocalServiceUtil.updatePreferences(
					getDefaultCompanyId(),
					PortletKeys.PREFS_OWNER_TYPE_COMPANY, 0L,
					DEFAULT_PORTLET_ID, prefs);
		} catch (SystemException e) {
			e.printStackTrace();
			try {
				prefs.store();
			} catch (Exception e1) {
			}
		}
	}

	public PortletPreferences getPortalPreferences() throws Exception {
		return PortletPreferencesLocalServiceUtil.getPreferences(
				getDefaultCompanyId(), getDefaultCompanyId(),
				PortletKeys.PREFS_OWNER_TYPE_COMPANY, 0L, DEFAULT_PORTLET_ID);
	}

	/**
	 * @see com.obviro.nva.portal.PortalService#setApplicationMenuPortlets(com.obviro.nva.portlet.IPortletIdentifier...)
	 */
	public void setApplicationMenuPortlets(IPortletIdentifier... portlets) {
		try {
			PortletPreferences prefs = getGlobalPreferences();
			// Joins the portlet ids with commas, e.g. ids "a", "b", "c" give "a,b,c". A non-empty
			// list un-hides the dockbar portlets and stores the list. A null or empty list only
			// sets the hide flag and leaves the previous list in place. All errors are silently
			// dropped.
			String value = "";
			if (portlets != null && portlets.length > 0) {
				for (int i = 0; i < portlets.length; i++) {
					if (i == 0) {
						value = portlets[i].getPortletId();
					} else {
						value += "," + portlets[i].getPortletId();
					}
				}
				prefs.setValue(PREF_DOCKBAR_HIDE_PORTLETS, "false");
				prefs.setValue(PREF_DOCKBAR_ADD_PORTLETS, value);
			} else {
				prefs.setValue(PREF_DOCKBAR_HIDE_PORTLETS, "true");
			}
			updateGlobalPreferences(prefs);
		} catch (Throwable t) {
		}
	}

	/**
	 * @see com.obviro.nva.portal.PortalService#setCommunitiesDisabled(boolean)
	 */
	public void setCommunitiesDisabled(boolean isDisabled) {
		try {
			PortletPreferences prefs = getGlobalPreferences();
			// Stores the flag as the text "true" or "false" in the global preferences.
			prefs.setValue(PREF_DOCKBAR_HIDE_COMMUNITIES,
					String.valueOf(isDisabled));
			updateGlobalPreferences(prefs);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * @see com.obviro.nva.portal.PortalService#setAnonymousAccountCreation(boolean)
	 */
	public void setAnonymousAccountCreation(boolean isEnabled) {
		try {
			PortletPreferences prefs = getPortalPreferences();

			// Acts only once: it needs the marker to be absent and the stored value (read as
			// "true" when missing) to differ from the request. E.g. with no value stored, a call
			// with false writes the marker and "false". A call with true in that state writes
			// nothing and sets no marker, so a later false call still applies.
			if (prefs.getValue(PREF_STRANGER_ACCOUNT_CREATE_PREV, null) == null) {
				boolean current = Boolean.valueOf(prefs.getValue(
						PREF_STRANGER_ACCOUNT_CREATE, "true"));
				if (current != isEnabled) {
					try {
						// do this in case the set isn't enabled
						prefs.setValue(PREF_STRANGER_ACCOUNT_CREATE_PREV,
								"true");
						prefs.setValue(PREF_STRANGER_ACCOUNT_CREATE, isEnabled
								+ "");
						prefs.store();
						// the portal reads the setting from the portalpreferences
						// object, so it is updated too
					} finally {
						// Runs in finally so that the portal preferences copy is updated even if
						// storing the portlet preferences throws; it checks its own marker
						// independently.
						PortletPreferences p = PortalPreferencesLocalServiceUtil
								.getPreferences(getDefaultCompanyId(),
										getDefaultCompanyId(),
										PortletKeys.PREFS_OWNER_TYPE_COMPANY);
						if (p.getValue(PREF_STRANGER_ACCOUNT_CREATE_PREV, null) == null) {
							p.setValue(PREF_STRANGER_ACCOUNT_CREATE_PREV,
									"true");
							p.setValue(PREF_STRANGER_ACCOUNT_CREATE, isEnabled
									+ "");
							p.store();
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * @see com.obviro.nva.portal.PortalService#updateUserActive(java.lang.String,
	 *      boolean)
	 */
	public void updateUserActive(String username, boolean isActive) {
		// An unknown user name gives null here, and its dereference below is caught like any other
		// failure.
		IPortletUser user = getUserByUserName(username);
		try {
			// Active maps to the approved status and inactive to pending.
			UserLocalServiceUtil.updateStatus(user.getUserId(),
					isActive ? WorkflowConstants.STATUS_APPROVED : WorkflowConstants.STATUS_PENDING);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see com.obviro.nva.portal.PortalService#updateUserDisplayName(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public void updateUserDisplayName(String username, String firstName,
			String lastName) {
		// A null or empty first name leaves the user unchanged; a null last name is stored as
		// empty.
		if (firstName == null || firstName.isEmpty()) {
			return;
		}
		try {
			User user = UserLocalServiceUtil.getUserByScreenName(
					getDefaultCompanyId(), username);
			user.setFirstName(firstName);
			user.setLastName(lastName == null ? "" : lastName);
			UserLocalServiceUtil.updateUser(user);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * @see com.obviro.nva.portal.PortalService#updateUserEmail(java.lang.String,
	 *      java.lang.String)
	 */
	public void updateUserEmail(String username, String email) {
		// A null or empty address leaves the user's email unchanged.
		if (email == null || email.isEmpty()) {
			return;
		}

		try {
			User user = UserLocalServiceUtil.getUserByScreenName(
					getDefaultCompanyId(), username);
			user.setEmailAddress(email);
			UserLocalServiceUtil.updateUser(user);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * @see com.obviro.nva.portal.PortalService#updateSMTPSettings(java.lang.String,
	 *      int, boolean, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void updateSMTPSettings(String smtpHost, int smtpPort,
			boolean useSSL, String userName, String password,
			String advanceMailProps) {
		try {
			// Writes the same SMTP values into the global portlet preferences and then into the
			// portal preferences of company 0, each in its own try. useSSL selects protocol
			// "smtps" over "smtp". The port is stored as decimal text, e.g. 465 becomes "465". A
			// null user name or null advanced properties are stored as empty.
			PortletPreferences prefs = PortletPreferencesLocalServiceUtil
					.getPreferences(0L, 0L,
							PortletKeys.PREFS_OWNER_TYPE_COMPANY, 0L,
							DEFAULT_PORTLET_ID);
			prefs.setValue(PREF_SMTP_HOST, smtpHost);
			prefs.setValue(PREF_SMTP_PORT, smtpPort + "");
			prefs.setValue(PREF_SMTP_PROTOCOL,
					useSSL ? PREF_SMTP_PROTOCOL_SMTPS : PREF_SMTP_PROTOCOL_SMTP);
			prefs.setValue(PREF_SMTP_USERNAME, userName != null ? userName : "");
			prefs.setValue(PREF_MAIL_ADVANCED_PROPERTIES,
					advanceMailProps != null ? advanceMailProps : "");

			/*
			 * If the password is set to the magic string don't try to reset the
			 * password.
			 */
			if (!"nochange".equals(password)) {
				// A null password, unlike the literal, clears the stored password to empty.
				prefs.setValue(PREF_SMTP_PASSWORD,
						password != null ? password : "");

			}
			PortletPreferencesLocalServiceUtil.updatePreferences(0L,
					PortletKeys.PREFS_OWNER_TYPE_COMPANY, 0L,
					DEFAULT_PORTLET_ID, prefs);

		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			PortletPreferences prefs = PortalPreferencesLocalServiceUtil
					.getPreferences(0, 0, PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			prefs.setValue(PREF_SMTP_HOST, smtpHost);
			prefs.setValue(PREF_SMTP_PORT, smtpPort + "");
			prefs.setValue(PREF_SMTP_PROTOCOL,
					useSSL ? PREF_SMTP_PROTOCOL_SMTPS : PREF_SMTP_PROTOCOL_SMTP);
			prefs.setValue(PREF_SMTP_USERNAME, userName != null ? userName : "");
			prefs.setValue(PREF_MAIL_ADVANCED_PROPERTIES,
					advanceMailProps != null ? advanceMailProps : "");
			/*
			 * If the password is set to the magic string don't try to reset the
			 * password.
			 */
			if (!"nochange".equals(password)) {
				prefs.setValue(PREF_SMTP_PASSWORD,
						password != null ? password : "");
			}
			prefs.store();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public List<Role> getSystemRoles() {
		try {
			// Maps every role of the default company to the model Role; any failure gives an empty
			// list.
			return RoleFunction.getInstance().each(
					RoleLocalServiceUtil.getRoles(PortalUtil
							.getDefaultCompanyId()));
		} catch (Throwable t) {
			return Lists.newArrayList();
		}
	}

	public boolean currentUserHasRole(long roleId) {
		// Takes the user from the thread-local principal first and falls back to the
		// PortletFacesContext user when that is not positive. With no positive id the method
		// returns false without querying roles.
		long userId = PrincipalThreadLocal.getUserId();
		if (userId <= 0) {
			try {
				PortletFacesContext pfc = PortletFacesContext.getInstance();
				if (pfc != null) {
					userId = pfc.getUserId();
				}

			} catch (Throwable t) {
			}
		}

		if (userId > 0) {
			try {
				return UserLocalServiceUtil.hasRoleUser(roleId, userId);
			} catch (SystemException e) {
				e.printStackTrace();
			}
		}

		return false;

	}

	public Role createRole(String roleName, String description) {
		try {
			// An existing role of that name makes the method return null without changes. A
			// failing lookup is ignored and creation is attempted anyway.
			if (RoleLocalServiceUtil.fetchRole(
					PortalUtil.getDefaultCompanyId(), roleName) != null) {
				return null;
			}
		} catch (Throwable t) {
		}

		try {
			Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
			// The description is stored under the default locale and US English so that both
			// lookups find it.
			setLocalizedValue(descriptionMap, description);
			return RoleFunction.getInstance().apply(
					RoleLocalServiceUtil.addRole(getDefaultUserId(),
							PortalUtil.getDefaultCompanyId(), roleName, null,
							descriptionMap, RoleConstants.TYPE_REGULAR));
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	public <T extends IPortletUser> T createSudoAdmin(String screenName,
			String firstName, String lastName, String jobTitle,
			String emailAddress, String password) {

		// For an existing screen name, only ensures the user holds "Site Administrator" in the
		// "Guest" group, adding it if missing, and returns that user without changing the password
		// or other fields. Otherwise it ensures a "Super User" role, grants it the permission sets
		// below, and creates the user with that role and "Power User".
		try {
			long companyId = PortalUtil.getDefaultCompanyId();
			long defaultUserId = UserLocalServiceUtil
					.getDefaultUserId(companyId);
			Group guestGroup = GroupLocalServiceUtil
					.getGroup(companyId, "Guest");

			if (hasUser(companyId, screenName)) {
				User user = UserLocalServiceUtil.getUserByScreenName(companyId,
						screenName);

				long siteAdminRoleId = RoleLocalServiceUtil.getRole(companyId,
						"Site Administrator").getRoleId();

				if (!UserGroupRoleLocalServiceUtil.hasUserGroupRole(
						user.getUserId(), guestGroup.getGroupId(),
						siteAdminRoleId)) {
					UserGroupRoleLocalServiceUtil.addUserGroupRoles(
							user.getUserId(), guestGroup.getGroupId(),
							new long[] { siteAdminRoleId });
				}

				return (T) UserFunction.getInstance().apply(user);
			}

			com.liferay.portal.model.Role roleSU = RoleLocalServiceUtil
					.fetchRole(companyId, "Super User");

			// Creates "Super User" with a localized description when absent; a creation failure
			// here is swallowed.
			if (roleSU == null) {
				try {
					Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
					setLocalizedValue(descriptionMap, "Basic administration rights");
					roleSU = RoleLocalServiceUtil.addRole(defaultUserId,
							companyId, "Super User", null, descriptionMap,
							RoleConstants.TYPE_REGULAR);
				} catch (Throwable t) {

				}
			}
			com.liferay.portal.model.Role rolePU = RoleLocalServiceUtil
					.getRole(companyId, "Power User");

			// Company-scope grants use the company id as text for the primary key, e.g. company id
			// 20155 becomes "20155".
			ResourcePermissionLocalServiceUtil.setResourcePermissions(
					companyId,
					CLS_USER,
					ResourceConstants.SCOPE_COMPANY,
					companyId + "",
					roleSU.getRoleId(),
					new String[] { ActionKeys.DELETE, ActionKeys.PERMISSIONS,
							ActionKeys.UPDATE, ActionKeys.VIEW });

			// The next two grants target portlet resources named by id strings and give them the
			// control-panel, configuration and export action sets listed.
			ResourcePermissionLocalServiceUtil
					.setResourcePermissions(
							companyId,
							"125",
							ResourceConstants.SCOPE_COMPANY,
							companyId + "",
							roleSU.getRoleId(),
							new String[] {
									ActionKeys.ACCESS_IN_CONTROL_PANEL,
									ActionKeys.CONFIGURATION,
									ActionKeys.EXPORT_USER, ActionKeys.VIEW });

			ResourcePermissionLocalServiceUtil
					.setResourcePermissions(
							companyId,
							"90",
							ResourceConstants.SCOPE_COMPANY,
							companyId + "",
							roleSU.getRoleId(),
							new String[] { ActionKeys.EXPORT_USER,
									"ADD_USER" });

			// Individual-scope grants use the role's own id as the primary key, so each of these
			// two roles may assign members to itself.
			ResourcePermissionLocalServiceUtil
					.setResourcePermissions(
							companyId,
							CLS_ROLE,
							ResourceConstants.SCOPE_INDIVIDUAL,
							roleSU.getRoleId() + "",
							roleSU.getRoleId(),
							new String[] { "ASSIGN_MEMBERS"});
			ResourcePermissionLocalServiceUtil
					.setResourcePermissions(
							companyId,
							CLS_ROLE,
							ResourceConstants.SCOPE_INDIVIDUAL,
							rolePU.getRoleId() + "",
							rolePU.getRoleId(),
							new String[] { "ASSIGN_MEMBERS"});

			// Group and layout grants let Super User add, configure and manage pages in the
			// company.
			ResourcePermissionLocalServiceUtil
					.setResourcePermissions(
							companyId,
							CLS_GROUP,
							ResourceConstants.SCOPE_COMPANY,
							companyId + "",
							roleSU.getRoleId(),
							new String[] { "ADD_LAYOUT_SET_BRANCH",
									ActionKeys.ADD_LAYOUT,
									ActionKeys.CONFIGURE_PORTLETS,
									ActionKeys.VIEW, ActionKeys.UPDATE,
									ActionKeys.MANAGE_LAYOUTS });

			ResourcePermissionLocalServiceUtil
					.setResourcePermissions(
							companyId,
							CLS_LAYOUT,
							ResourceConstants.SCOPE_COMPANY,
							companyId + "",
							roleSU.getRoleId(),
							new String[] { ActionKeys.ADD_LAYOUT,
									ActionKeys.CONFIGURE_PORTLETS,
									ActionKeys.VIEW, ActionKeys.UPDATE,
									ActionKeys.DELETE, ActionKeys.CUSTOMIZE,
									ActionKeys.PERMISSIONS });

			// Three portlet resources receive the same action set: control-panel access, add to
			// page, view, configuration and permissions.
			ResourcePermissionLocalServiceUtil
					.setResourcePermissions(
							companyId,
							"36_WAR_netview",
							ResourceConstants.SCOPE_COMPANY,
							companyId + "",
							roleSU.getRoleId(),
							new String[] {
									ActionKeys.ACCESS_IN_CONTROL_PANEL,
									ActionKeys.ADD_TO_PAGE, ActionKeys.VIEW,
									ActionKeys.CONFIGURATION,
									ActionKeys.PERMISSIONS });

			ResourcePermissionLocalServiceUtil
					.setResourcePermissions(
							companyId,
							"58_WAR_netview",
							ResourceConstants.SCOPE_COMPANY,
							companyId + "",
							roleSU.getRoleId(),
							new String[] {
									ActionKeys.ACCESS_IN_CONTROL_PANEL,
									ActionKeys.ADD_TO_PAGE, ActionKeys.VIEW,
									ActionKeys.CONFIGURATION,
									ActionKeys.PERMISSIONS });

			ResourcePermissionLocalServiceUtil
					.setResourcePermissions(
							companyId,
							"8876_WAR_netview",
							ResourceConstants.SCOPE_COMPANY,
							companyId + "",
							roleSU.getRoleId(),
							new String[] {
									ActionKeys.ACCESS_IN_CONTROL_PANEL,
									ActionKeys.ADD_TO_PAGE, ActionKeys.VIEW,
									ActionKeys.CONFIGURATION,
									ActionKeys.PERMISSIONS });

			ServiceContext serviceContext = new ServiceContext();
			// Scopes user creation to the Guest group, which is also the only group the new user
			// joins.
			serviceContext.setScopeGroupId(guestGroup.getGroupId());

			long[] roleIds = { roleSU.getRoleId(), rolePU.getRoleId() };

			User u = UserLocalServiceUtil
					.addUser(0L, companyId, false, password, password, false,
							screenName, emailAddress, 0L, "", Locale.US,
							firstName, "", lastName, 0, 0, true,
							Calendar.JANUARY, 1, 1970, jobTitle,
							new long[] { guestGroup.getGroupId() }, null,
							roleIds, null, false, serviceContext);

			return (T) UserFunction.getInstance().apply(u);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}

	private boolean hasUser(long companyId, String screenName) {
		try {
			// Any lookup failure, including an unknown name, counts as no user.
			return UserLocalServiceUtil
					.getUserByScreenName(companyId, screenName) != null;
		} catch (Throwable t) {
			return false;
		}
	}

	public Role getRole(long roleId) {
		try {
			// Returns null, after printing the error, when the role id is unknown.
			return RoleFunction.getInstance().apply(
					RoleLocalServiceUtil.getRole(roleId));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	public PortletPreferences getPreferencesForPortlet(IPortletIdentifier portlet) {
		// Returns the preferences of the portlet instance placed on the current layout (owner type
		// layout, plid from the theme display). It gives null without a faces context, when the
		// portlet is not on the page, or on SystemException.
		PortletFacesContext context = PortletFacesContext.getInstance();
		Portlet p = findPortlet(portlet.getPortletId());
		if (context != null && p != null) {
			ThemeDisplayClone td = context.getThemeDisplay();
			try {
				return PortletPreferencesLocalServiceUtil.getPreferences(td
						.getCompanyId(), 0L,
						PortletKeys.PREFS_OWNER_TYPE_LAYOUT, td.getPlid(),
						p.getPortletId());
			} catch (SystemException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public boolean isPortletOnCurrentPage(String portletId) {
		return isPortletOnCurrentPage(portletId, true);
	}

	public boolean isPortletOnCurrentPage(String portletId,
			boolean isSynergyApp) {
		// A portlet counts as a Synergy app when its id contains "netview" in any case. With
		// isSynergyApp true the result is true only for such portlets; with false it is true only
		// for the others. A portlet not on the page gives false. A found portlet also gets
		// restore-current-view set as a side effect.
		Portlet p = findPortlet(portletId);
		if (p != null) {
			String pid = p.getPortletId();
			boolean nv = pid != null && pid.toLowerCase().indexOf("netview") > -1;
			p.setRestoreCurrentView(true);
			if (isSynergyApp && nv) {
				return true;
			} else if (isSynergyApp && !nv) {
				return false;
			} else if (!isSynergyApp && !nv) {
				return true;
			}
		}

		return false;

	}

	public Map<Long, String> getSiteIdToNameMap() {
		// Maps the group id of each organization whose group is a site to the organization name,
		// plus key 0 for the default company's name. A failure returns whatever entries were
		// collected before it.
		Map<Long, String> m = Maps.newHashMap();
		try {
			List<Organization> organizations = OrganizationLocalServiceUtil
					.getOrganizations(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			for (Organization o : organizations) {
				if (o.getGroup() != null && o.getGroup().isSite()) {
					m.put(o.getGroupId(), o.getName());
				}
			}
			m.put(0L, CompanyLocalServiceUtil.getCompany(
					PortalUtil.getDefaultCompanyId()).getName());
		} catch (Throwable t) {

		}
		return m;
	}

	public void updatePortletHeaderJavaScript(String portletId,
			List<String> scripts) {
		try {
			// Changes the header scripts on the Portlet object returned for the default company;
			// failures, such as an unknown id, are logged.
			Portlet portlet = PortletLocalServiceUtil.getPortletById(
					PortalUtil.getDefaultCompanyId(), portletId);
			portlet.setHeaderPortalJavaScript(scripts);
		} catch (Throwable t) {
			LOG.error(t.getMessage(), t);
		}
	}

	private Portlet findPortlet(String portletId) {
		// Matches by portlet name rather than portlet id and returns the first match on the
		// current layout; portlets with a null name are skipped.
		PortletFacesContext context = PortletFacesContext.getInstance();
		if (context != null) {
			try {
				List<Portlet> portlets = context.getThemeDisplay()
						.getLayoutTypePortlet().getPortlets();

				if (portlets != null) {
					for (Portlet p : portlets) {
						String pname = p.getPortletName();
						if (pname == null) {
							continue;
						}

						if (pname.equals(portletId)) {
							return p;
						}
					}
				}
			} catch (SystemException e) {
				e.printStackTrace();
				return null;
			}

		}

		return null;
	}

	protected void setLocalizedValue(Map<Locale, String> map, String value) {
		// Puts the value under the default locale and also under US English; when the default is
		// US, the map gets one entry.
		Locale locale = LocaleUtil.getDefault();
		map.put(locale, value);
		if (!locale.equals(Locale.US)) {
			map.put(Locale.US, value);
		}
	}

	public com.obviro.nva.portal.model.Group getCurrentGroupForUser() {
		// Returns the group of the current layout, or null when there is no faces context or the
		// layout or group lookup fails.
		PortletFacesContext pf = PortletFacesContext.getInstance();
		if (pf != null) {
			Layout l = null;
			try {
				l = pf.getLayout();
			} catch (Exception e) {

			}

			if (l != null) {
				try {
					return new GroupImpl(l.getGroup());
				} catch (PortalException e) {
					e.printStackTrace();
				} catch (SystemException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	public long getDefaultGroupId() {
		try {
			// Returns the Guest group id of the default company, or 0 on any failure.
			return GroupLocalServiceUtil.getGroup(getDefaultCompanyId(),
					"Guest").getGroupId();
		} catch (Throwable t) {

		}
		return 0;
	}

	public List<AudioFile> findDocumentLibraryAudioClips() {
		try {
			// Collects entries of both audio MIME types, resolves each one to a FileEntry and
			// builds its preview URL from the latest version and the current theme display. Any
			// failure, including a missing faces context, discards all results and returns an
			// empty list.
			List<DLFileEntry> entries = Lists.newArrayList();
			entries.addAll(findDocumentsForMimeType("audio/mpeg"));
			entries.addAll(findDocumentsForMimeType("audio/mp3"));
			List<AudioFile> results = Lists.newArrayList();
			ThemeDisplayClone td = PortletFacesContext.getInstance()
					.getThemeDisplay();
			for (DLFileEntry e : entries) {
				FileEntry fe = DLAppServiceUtil.getFileEntry(e
						.getFileEntryId());
				String url = DLUtil.getPreviewURL(fe,
						fe.getLatestFileVersion(), td, "", false, false);

				results.add(new AudioFile(fe.getTitle(), url));
			}
			return results;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return Collections.emptyList();
	}

	private List<DLFileEntry> findDocumentsForMimeType(String mime) {
		try {
			// A failing query is logged as a warning and counts as no entries.
			return DLFileEntryLocalServiceUtil.getFileEntriesByMimeType(mime);
		} catch (Throwable t) {
			LOG.warn(t.getMessage(), t);
		}
		return Collections.emptyList();
	}

	public String getDefaultLayoutURL(boolean asWidget) {
		try {
			// Builds the URL from the configured computer address and the non-secure portal port.
			// It appends "/group", then the Guest group's friendly URL, then the default layout's
			// friendly URL. E.g. "/guest" and "/home" give portalURL + "/group/guest/home", or
			// portalURL + "/widget/group/guest/home/-/" as a widget.
			Group defaultGroup = GroupLocalServiceUtil.getGroup(
					PortalUtil.getDefaultCompanyId(), "Guest");
			Layout layout = LayoutLocalServiceUtil.getLayout(LayoutLocalServiceUtil
					.getDefaultPlid(defaultGroup.getGroupId(), true));

			String portalURL = PortalUtil.getPortalURL(AdapterFactory
					.getProperties().getComputerAddress(), PortalUtil
					.getPortalPort(false), false);
			String groupURL = "/group" + defaultGroup.getFriendlyURL()
					+ layout.getFriendlyURL();

			if (asWidget) {
				return portalURL + "/widget" + groupURL + "/-/";
			}

			return portalURL + groupURL;
		} catch (Throwable t) {
			LOG.error(t.getMessage(), t);
			return null;
		}
	}

	public <T> Future<T> submitUserCall(Long userId, Long groupId,
			Callable<T> caller) {
		// Runs the call on the executor that UserThreadExecutor returns for this user and group
		// pair.
		return UserThreadExecutor.getInstance(userId, groupId).submit(caller);
	}

	public boolean authenticate(String screenName, String password) {
		// A null screen name or password is rejected before any credential lookup.
		if (screenName == null || password == null) {
			return false;
		}

		try {
			RCUserCred user = Factory.getInstance(IAppAuthService.class)
					.findCredsForUser(screenName);

			// Compares the UTF-8 bytes of the given and stored passwords with
			// MessageDigest.isEqual, which examines whole arrays rather than stopping at the first
			// mismatch. Missing credentials or a missing stored password give false.
			if (user != null && user.getPassword() != null
					&& MessageDigest.isEqual(
							password.getBytes(StandardCharsets.UTF_8),
							user.getPassword().getBytes(StandardCharsets.UTF_8))) {
				return true;
			}
			return false;
		} catch (Exception e) {
			// Any lookup failure is reported as a warning naming the screen name and returns
			// false.
			if (LOG.isWarnEnabled()) {
				LOG.warn(screenName + " is not a valid login");
			}
			return false;
		}

	}

	/**
	 * Get the countries that are in Liferay
	 * 
	 * @param type
	 *            What to use for the map key
	 * @return Map of countries with key based on type
	 */
	public Map<String, String> getCountries(String type) {
		// Keys each country name by its two-letter code when type is "a2" or null, and by its
		// three-letter code when it is "a3". A query failure is logged and gives an empty map.
		Map<String, String> retval = new HashMap<String, String>();

		try {
			List<Country> countries = CountryServiceUtil.getCountries();

			String code = null;

			if (type == null) {
				type = "a2";
			}

			for (Country country : countries) {
				if (type.equals("a2")) {
					code = country.getA2();
				} else if (type.equals("a3")) {
					code = country.getA3();
				}
				retval.put(code, country.getName());
			}
		} catch (SystemException e) {

			LOG.error("Error querying country names and codes", e);
		}

		return retval;
	}

	/**
	 * Get the language ID (e.g: en_US), for the specified user
	 * 
	 * @param userId
	 *            ID of the user
	 * @return Liferay language ID ("en" by default)
	 */
	public String getLanguageId(long userId) {
		// Falls back to "en" when the user cannot be found or the query fails.
		String retval = Locale.ENGLISH.getLanguage();

		try {
			User user = UserLocalServiceUtil.getUserById(userId);
			retval = user.getLanguageId();
		} catch (PortalException | SystemException e) {
			LOG.error("Error querying the preferred language for User ID"
					+ userId, e);

		}

		return retval;
	}

	public List<Locale> getAvailableLocales() {
		Locale localeArray[] = LanguageUtil.getAvailableLocales();

		// Returns a fixed-size list backed by the locale array from LanguageUtil.
		return Arrays.asList(localeArray);
	}
}
