/*
 * Adapts a portal User to IAuthPortletUser. Identity, names, email and login details are read live
 * from the wrapped user. rcName, isSignedOn, roles and imagePath are public fields: rcName starts
 * as the screen name, and the others stay false or null until a caller sets them.
 */
package com.obviro.nva.portal.model;

import com.obviro.nva.portlet.IAuthPortletUser;
import com.liferay.portal.model.User;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A portal user with the RC user name, the chat online flag, roles and image path filled in by
 * UserFunction.
 */
public class UserModel implements IAuthPortletUser {

	private final User user;
	public String rcName;
	public boolean isSignedOn;
	public List<Role> roles;
	public String imagePath;

	public UserModel(User user) {
		this.user = user;
		this.rcName = user.getScreenName();
	}

	@Override
	public boolean isSignedIn() {
		// False until a caller sets isSignedOn; the wrapped user is not consulted.
		return isSignedOn;
	}

	@Override
	public long getCompanyId() {
		return user.getCompanyId();
	}

	@Override
	public long getUserId() {
		return user.getUserId();
	}

	@Override
	public String getPathImage() {
		return imagePath;
	}

	@Override
	public String getScreenName() {
		return user.getScreenName();
	}

	@Override
	public String getFullName() {
		return user.getFullName();
	}

	@Override
	public String getEmailAddress() {
		return user.getEmailAddress();
	}

	@Override
	public boolean isContextValid() {
		return true;
	}

	@Override
	public List<Role> getRoles() {
		return roles;
	}

	@Override
	public String getFirstName() {
		return user.getFirstName();
	}

	@Override
	public String getMiddleName() {
		return user.getMiddleName();
	}

	@Override
	public String getLastName() {
		return user.getLastName();
	}

	@Override
	public String getLastLoginIP() {
		return user.getLoginIP();
	}

	@Override
	public Date getLastLoginDate() {
		return user.getLoginDate();
	}

	@Override
	public boolean isActive() {
		return user.isActive();
	}

	@Override
	public boolean isLockout() {
		return user.isLockout();
	}

	@Override
	public boolean hasRole(Role... role) {
		// A null array or an unset roles list gives false. Otherwise the result is true as soon as
		// any one given role's name is in roles.
		if (role != null && roles != null) {
			for (Role r : role) {
				if (roles.contains(r)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isAdmin() {
		// Returns false while roles is unset.
		return hasRole(Role.ADMINISTRATOR);
	}

	@Override
	public Set<Long> getGroupIds() {
		Set<Long> ids = new HashSet<Long>();
		try {
			// Any exception from the lookup is swallowed, and an empty set is returned.
			for (long id : user.getGroupIds()) {
				ids.add(id);
			}
		} catch (Exception e) {
		}
		return ids;
	}

	/**
	 * The first organization's group; 0 without an organization, -1 when the lookup fails.
	 */
	@Override
	public long getPrimaryGroupId() {
		try {
			// For example, a user in two organizations yields the group of whichever one
			// getOrganizations() lists first.
			return user.hasOrganization() ? user.getOrganizations().get(0).getGroupId() : 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
