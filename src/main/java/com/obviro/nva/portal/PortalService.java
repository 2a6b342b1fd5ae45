/*
 * Contract for the portal access that AdapterFactory.getPortal() obtains from Factory, so a loaded
 * module must bind it before the first call. It covers user lookup, company and group defaults,
 * portal and portlet preferences, account and mail settings, roles, localization, and running work
 * as a given user.
 */
package com.obviro.nva.portal;

import com.obviro.nva.portal.model.AudioFile;
import com.obviro.nva.portal.model.Group;
import com.obviro.nva.portal.model.Role;
import com.obviro.nva.portlet.IPortletIdentifier;
import com.obviro.nva.portlet.IPortletUser;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.portlet.PortletPreferences;

/**
 * The portal's users, roles, settings, pages and content as the other modules need them.
 */
public interface PortalService {

	<T extends IPortletUser> T getUser(long userId);

	<T extends IPortletUser> T getUserByUserName(String username);

	<T extends IPortletUser> T getUserByUserName(String username, long companyId);

	/**
	 * Company and user defaults take no argument; the getUserByUserName overload above accepts an
	 * explicit companyId instead.
	 */
	long getDefaultCompanyId();

	long getDefaultUserId();

	void updateEmailNotifications(String senderName, String senderEmail);

	void updatePortalPreferences(PortletPreferences prefs);

	PortletPreferences getPortalPreferences() throws Exception;

	/**
	 * Varargs, so a call with no portlets is allowed and passes an empty array.
	 */
	void setApplicationMenuPortlets(IPortletIdentifier... portlets);

	void setCommunitiesDisabled(boolean isDisabled);

	void setAnonymousAccountCreation(boolean isEnabled);

	void updateUserActive(String username, boolean isActive);

	void updateUserDisplayName(String username, String firstName, String lastName);

	void updateUserEmail(String username, String email);

	void updateSMTPSettings(String smtpHost, int smtpPort, boolean useSSL, String userName, String password, String advanceMailProps);

	List<Role> getSystemRoles();

	/**
	 * Checks the current user and takes no userId, unlike getUser and getLanguageId.
	 */
	boolean currentUserHasRole(long roleId);

	Role createRole(String roleName, String description);

	<T extends IPortletUser> T createSudoAdmin(String screenName, String firstName, String lastName, String jobTitle, String emailAddress, String password);

	Role getRole(long roleId);

	/**
	 * Reads one portlet's preferences by identifier, while getPortalPreferences covers the whole
	 * portal.
	 */
	PortletPreferences getPreferencesForPortlet(IPortletIdentifier portlet);

	boolean isPortletOnCurrentPage(String portletId);

	boolean isPortletOnCurrentPage(String portletId, boolean isSynergyApp);

	/**
	 * Keys are site ids and values are site names.
	 */
	Map<Long, String> getSiteIdToNameMap();

	void updatePortletHeaderJavaScript(String portletId, List<String> scripts);

	Group getCurrentGroupForUser();

	long getDefaultGroupId();

	List<AudioFile> findDocumentLibraryAudioClips();

	String getDefaultLayoutURL(boolean asWidget);

	<T> Future<T> submitUserCall(Long userId, Long groupId, Callable<T> caller);

	boolean authenticate(String screenName, String password);

	Map<String, String> getCountries(String type);

	String getLanguageId(long userId);

	List<Locale> getAvailableLocales();
}
