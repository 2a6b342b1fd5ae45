/*
 * registerListener hands a new instance to the portal lifecycle for the destroy phase, where
 * portalDestroy calls UnitOfWork.close().
 */
package com.obviro.nva.portal.events;

import com.obviro.synergy.persistence.UnitOfWork;
import com.liferay.portal.kernel.util.PortalLifecycle;
import com.liferay.portal.kernel.util.PortalLifecycleUtil;

/**
 * Closes the data module's EntityManagerFactory when the portal shuts down.
 */
public class DataModelShutdownInvoker implements PortalLifecycle {

	public static void registerListener() {
		PortalLifecycleUtil.register(new DataModelShutdownInvoker(), PortalLifecycle.METHOD_DESTROY);
	}

	/**
	 * Left empty because registration asks only for METHOD_DESTROY.
	 */
	@Override
	public void portalInit() {
	}

	@Override
	public void portalDestroy() {
		UnitOfWork.close();
	}
}
