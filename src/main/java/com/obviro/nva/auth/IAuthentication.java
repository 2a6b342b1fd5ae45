package com.obviro.nva.auth;

/**
 * One user's credentials on one domain (RC application instance).
 */
public interface IAuthentication {

	long getInstanceId();

	String getInstanceName();

	long getUserId();

	String getUser();

	String getPassword();

	/**
	 * UserAuthentication returns its own array, not a copy.
	 */
	String[] getServers();
}
