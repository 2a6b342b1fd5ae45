package com.obviro.synergy.dm.auth;

import com.obviro.synergy.dm.auth.model.RCAppInstance;
import com.obviro.synergy.dm.auth.model.RCUserCred;

import java.util.List;

/**
 * RC application instances and their user credentials. Writes, and changes made to an instance
 * this service returned, become durable on IUnitOfWork.commit(); delete commits at once.
 */
public interface IAppAuthService {

	/**
	 * Ordered by credential id; empty when the user has none.
	 */
	List<RCUserCred> findCredsForUser(long userId);

	/**
	 * The first credential whose RC user name is this portal screen name, or null.
	 */
	RCUserCred findCredsForUser(String screenName);

	/**
	 * Null when the user has no credential on that instance.
	 */
	RCUserCred findCredForUser(long instanceId, long userId);

	List<RCUserCred> findUserCredsForInstance(long instanceId);

	/**
	 * Counts distinct instances, not credentials.
	 */
	long countUserAppInstances(long userId);

	long countUsersForAppInstance(long instanceId);

	/**
	 * Sets the user's credential on the instance, adding it when the user has none there.
	 */
	void updateUser(long instanceId, long userId, String user, String password);

	/**
	 * Null for an unknown id.
	 */
	RCAppInstance findInstanceById(long id);

	/**
	 * Sorted by instance name.
	 */
	List<RCAppInstance> findAllInstances();

	/**
	 * An id of 0 is persisted as new; any other id is merged.
	 */
	void save(RCAppInstance instance);

	void delete(RCAppInstance instance);
}
