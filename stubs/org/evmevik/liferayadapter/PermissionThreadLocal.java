// Stand-in for the outside portlet-faces adapter: the thread's wrapped portal permission checker.
package org.evmevik.liferayadapter;

public class PermissionThreadLocal {

	private static final ThreadLocal<PermissionCheckerWrapper> CHECKER = new ThreadLocal<>();

	public static PermissionCheckerWrapper getPermissionChecker() {
		return CHECKER.get();
	}

	public static void setPermissionChecker(PermissionCheckerWrapper permissionChecker) {
		CHECKER.set(permissionChecker);
	}
}
