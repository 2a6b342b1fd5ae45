/*
 * Holds the role's fields read-only and maps Liferay's integer role types onto Type. Because
 * equality looks only at the name, the id, company, description, type and team play no part in
 * list lookups such as UserModel.hasRole.
 */
package com.obviro.nva.portal.model;

import com.liferay.portal.model.RoleConstants;

/**
 * A portal role; roles are equal by name, so ADMINISTRATOR matches any company's administrator.
 */
public class Role {

	/**
	 * The zero ids and null description do no harm here, because equals compares only the name.
	 */
	public static final Role ADMINISTRATOR = new Role(0, 0, null, RoleConstants.ADMINISTRATOR, Type.REGULAR, false);

	public enum Type {
		REGULAR(RoleConstants.TYPE_REGULAR), SITE(RoleConstants.TYPE_SITE), ORGANIZATION(RoleConstants.TYPE_ORGANIZATION);

		private final int type;

		private Type(int type) {
			this.type = type;
		}

		/**
		 * Null for a type Liferay 6.1 does not define.
		 */
		public static Type valueFor(int liferayType) {
			// A linear scan over the three constants that compares each one's stored RoleConstants
			// value.
			for (Type t : values()) {
				if (t.type == liferayType) {
					return t;
				}
			}
			return null;
		}
	}

	private final long roleId;
	private final long companyId;
	private final String description;
	private final String name;
	private final Type type;
	private final boolean team;

	public Role(long roleId, long companyId, String description, String name, Type type, boolean team) {
		this.roleId = roleId;
		this.companyId = companyId;
		this.description = description;
		this.name = name;
		this.type = type;
		this.team = team;
	}

	public long getRoleId() {
		return roleId;
	}

	public long getCompanyId() {
		return companyId;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public boolean isTeam() {
		return team;
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Two roles with null names are equal, which matches hashCode returning 0 for a null name.
		// A non-Role argument, null included, gives false.
		return obj instanceof Role && (name == null ? ((Role) obj).name == null : name.equals(((Role) obj).name));
	}
}
