/*
 * Each submit wraps the call in a FutureTask and starts a new thread for it, named UserThread-
 * plus the user id. The caller waits on or inspects the returned Future. Inside the task, a
 * ServiceContext scoped to the group is pushed first, then the principal and permission checker
 * are set from the user, before the call runs.
 */
package com.obviro.nva.portal;

import com.liferay.portal.security.auth.PrincipalThreadLocal;
import com.liferay.portal.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.security.permission.PermissionThreadLocal;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portal.service.ServiceContextThreadLocal;
import com.liferay.portal.service.UserLocalServiceUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs calls on a thread bound to a user (principal and permission checker) with a group as the
 * service context scope; the thread keeps no identity afterwards, even on failure.
 */
class UserThreadExecutor {

	private final Long userId;
	private final Long groupId;

	private UserThreadExecutor(Long userId, Long groupId) {
		this.userId = userId;
		this.groupId = groupId;
	}

	static UserThreadExecutor getInstance(Long userId, Long groupId) {
		return new UserThreadExecutor(userId, groupId);
	}

	<T> Future<T> submit(final Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(new Callable<T>() {
			@Override
			public T call() throws Exception {
				ServiceContext context = new ServiceContext();
				// A null groupId leaves the context's default scope in place.
				if (groupId != null) {
					context.setScopeGroupId(groupId);
				}
				// Pushed before the try so the pop in finally always matches a push; if the user
				// lookup throws, the call never runs and the Future reports that exception.
				ServiceContextThreadLocal.pushServiceContext(context);
				try {
					PrincipalThreadLocal.setName(userId);
					PermissionThreadLocal.setPermissionChecker(PermissionCheckerFactoryUtil.create(UserLocalServiceUtil.getUserById(userId)));
					return call.call();
				} finally {
					ServiceContextThreadLocal.popServiceContext();
					PrincipalThreadLocal.setName(null);
					PermissionThreadLocal.setPermissionChecker(null);
				}
			}
		});
		// There is no pool: every submit creates and starts its own thread, and the task runs even
		// if the Future is never read.
		new Thread(task, "UserThread-" + userId).start();
		return task;
	}
}
