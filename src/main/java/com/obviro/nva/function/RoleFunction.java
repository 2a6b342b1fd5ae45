/*
 * Converts portal Role objects into the application's own Role model, copying the id, company,
 * current description, name, mapped type and team flag; a null input gives null.
 */
package com.obviro.nva.function;

import com.obviro.nvcore.function.AbstractFunction;
import com.liferay.portal.model.Role;

public class RoleFunction extends AbstractFunction<Role, com.obviro.nva.portal.model.Role> {

	public static RoleFunction getInstance() {
		return new RoleFunction();
	}
	
	@Override
	public com.obviro.nva.portal.model.Role apply(Role from) {
		if(null != from) {
			return new com.obviro.nva.portal.model.Role(from.getRoleId(), from.getCompanyId(), from.getDescriptionCurrentValue(), from.getName(), 
					com.obviro.nva.portal.model.Role.Type.valueFor(from.getType()), from.isTeam());
		}
		return null;
	}

}
