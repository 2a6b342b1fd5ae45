/*
 * Liferay-backed IPortalProps. Organizations count as enabled only when the property equals true,
 * ignoring case; a missing key reads as false.
 */
package com.obviro.nva.portal;

import com.liferay.portal.util.PortalUtil;

public class PortalPropsImpl implements PortalProps.IPortalProps {

	@Override
	public boolean isOrganizationsEnabled() {
		return Boolean.parseBoolean(PortalPropsUtil.get(PortalProps.ORGANIZATIONS_ENABLED, "false"));
	}

	@Override
	public String getComputerAddress() {
		return PortalUtil.getComputerAddress();
	}
}
