/*
 * Runs a subclass's doRun on its own thread as a given portal user. run puts the user id in the
 * principal thread-local and a permission checker built for that user in the permission
 * thread-local, calls doRun, then clears both in the finally block whether or not anything threw.
 * isSuccess turns true only when the user lookup, the checker and doRun all complete without an
 * exception; errors are logged, not rethrown.
 */
package com.obviro.nva.branding;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.model.User;
import com.liferay.portal.security.auth.PrincipalThreadLocal;
import com.liferay.portal.security.permission.PermissionChecker;
import com.liferay.portal.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.security.permission.PermissionThreadLocal;
import com.liferay.portal.service.UserLocalServiceUtil;

public abstract class DoAsUserThread extends Thread {
	
	private static Log LOG = LogFactoryUtil.getLog(DoAsUserThread.class);
	
	private long userId;
	/**
	 * Stays false until doRun returns normally; read it only after the thread has ended, for
	 * example after join, since the field is not volatile.
	 */
	private boolean success;
	
	public DoAsUserThread(long userId) {
		this.userId = userId;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	@Override
	public void run() {
		PermissionChecker permissionChecker = null;
		try {
			// set principal
			PrincipalThreadLocal.setName(userId);
			User user = UserLocalServiceUtil.getUserById(userId);
			
			// set permission checker
			permissionChecker = PermissionCheckerFactoryUtil.create(user);
			PermissionThreadLocal.setPermissionChecker(permissionChecker);
			
			doRun();
			
			success = true;
		} catch(Exception e) {
			LOG.error(e, e);
		} finally {
			PrincipalThreadLocal.setName(null);
			PermissionThreadLocal.setPermissionChecker(null);
		}
	}
	
	protected abstract void doRun() throws Exception;
}
