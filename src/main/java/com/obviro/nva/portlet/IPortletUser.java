/*
 * UserModel implements this through IAuthPortletUser. There the roles and signed-in state come
 * from fields a caller sets, and the rest from the portal user.
 */
package com.obviro.nva.portlet;

import com.obviro.nva.portal.model.Role;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The portal user of the current portlet request.
 */
public interface IPortletUser {

	boolean isSignedIn();

	long getCompanyId();

	long getUserId();

	String getPathImage();

	String getScreenName();

	String getFullName();

	String getEmailAddress();

	boolean isContextValid();

	List<Role> getRoles();

	String getFirstName();

	String getMiddleName();

	String getLastName();

	String getLastLoginIP();

	Date getLastLoginDate();

	boolean isActive();

	boolean isLockout();

	/**
	 * UserModel returns true when any one of the given roles is held.
	 */
	boolean hasRole(Role... role);

	boolean isAdmin();

	Set<Long> getGroupIds();

	long getPrimaryGroupId();
}
