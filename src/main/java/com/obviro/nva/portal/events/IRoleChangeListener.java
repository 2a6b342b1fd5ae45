package com.obviro.nva.portal.events;

/**
 * Hears the creation, change and removal of regular portal roles.
 */
public interface IRoleChangeListener {

	/**
	 * Roles arrive by name and description only, not as Role objects.
	 */
	void onRoleCreate(String name, String description);

	void onRoleChange(String name, String description);

	void onRoleDelete(String name);
}
