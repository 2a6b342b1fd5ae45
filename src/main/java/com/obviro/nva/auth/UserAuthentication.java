/*
 * Value holder for one user's credentials on one instance, built through the static create
 * factories rather than a public constructor. Identity is the pair of instance id and user id:
 * equals and hashCode read only those two, so records that differ in password, name or servers
 * count as the same.
 */
package com.obviro.nva.auth;

/**
 * Equal when instance and user are equal.
 */
public class UserAuthentication implements IAuthentication {

	long instanceId;
	String instanceName;
	long userId;
	String user;
	String password;
	String[] servers;
	long credId;

	public static UserAuthentication create(long instanceId, long userId, String user, String password, String[] servers, String instanceName) {
		UserAuthentication auth = new UserAuthentication();
		auth.instanceId = instanceId;
		auth.userId = userId;
		auth.user = user;
		auth.password = password;
		auth.servers = servers;
		auth.instanceName = instanceName;
		return auth;
	}

	public static UserAuthentication create(long instanceId, long userId, String user, String password, String server, String instanceName) {
		// Wraps the single server in a one-element array.
		return create(instanceId, userId, user, password, new String[] { server }, instanceName);
	}

	@Override
	public long getInstanceId() {
		return instanceId;
	}

	@Override
	public String getInstanceName() {
		return instanceName;
	}

	@Override
	public long getUserId() {
		return userId;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String[] getServers() {
		// Returns the stored array, not a copy, so callers share it with this object.
		return servers;
	}

	@Override
	public int hashCode() {
		// Folds each long to an int the way Long.hashCode does, then combines them; instance 1 and
		// user 2 give 31*1+2 = 33.
		return 31 * (int) (instanceId ^ (instanceId >>> 32)) + (int) (userId ^ (userId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UserAuthentication)) {
			return false;
		}
		UserAuthentication other = (UserAuthentication) obj;
		return instanceId == other.instanceId && userId == other.userId;
	}
}
