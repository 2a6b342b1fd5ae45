/*
 * Holds property keys and the IPortalProps contract. getInstance asks Factory on every call, and
 * Factory cannot build an interface, so IPortalProps must be bound in a loaded module.
 */
package com.obviro.nva.portal;

import com.obviro.common.binder.Factory;

/**
 * Typed access to the portal configuration.
 */
public class PortalProps {

	public static final String ORGANIZATIONS_ENABLED = "netview.organizations.enabled";

	public interface IPortalProps {

		boolean isOrganizationsEnabled();

		String getComputerAddress();
	}

	public static IPortalProps getInstance() {
		return Factory.getInstance(IPortalProps.class);
	}
}
