// Stand-in for the outside portlet-faces adapter: a portal PermissionChecker bound to one user, valid while that user exists.
package org.evmevik.liferayadapter;

import com.liferay.portal.security.permission.PermissionChecker;
import com.liferay.portal.service.UserLocalServiceUtil;

public class PermissionCheckerWrapper {

	private final PermissionChecker permissionChecker;
	private final long userId;

	public PermissionCheckerWrapper(PermissionChecker permissionChecker) {
		this.permissionChecker = permissionChecker;
		this.userId = permissionChecker.getUserId();
	}

	public PermissionChecker getPermissionChecker() {
		return permissionChecker;
	}

	public long getUserId() {
		return userId;
	}

	public boolean isValid() {
		try {
			return UserLocalServiceUtil.fetchUser(userId) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
