/*
 * Implements IAppAuthService with JPQL over RCUserCred and RCAppInstance. Reads use
 * UnitOfWork.read(), and changes use the EntityManager from UnitOfWork.write(). migratePost
 * instead runs raw SQL on a JDBC connection from LiferaySQLUtil, outside the unit of work.
 */
package com.obviro.synergy.dm.auth.impl;

import com.obviro.common.domain.IUnitOfWork;
import com.obviro.synergy.dm.auth.IAppAuthService;
import com.obviro.synergy.dm.auth.model.RCAppInstance;
import com.obviro.synergy.dm.auth.model.RCUserCred;
import com.obviro.synergy.persistence.UnitOfWork;
import com.obviro.synergy.util.LiferaySQLUtil;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class ApplicationAuthService implements IAppAuthService {

	/**
	 * Used only by delete to commit; every other method goes through the static UnitOfWork calls.
	 */
	private final IUnitOfWork uow = new UnitOfWork();

	@Override
	public List<RCUserCred> findCredsForUser(long userId) {
		return UnitOfWork.read().createQuery("SELECT c FROM RCUserCred c WHERE c.userId = :userId ORDER BY c.id", RCUserCred.class)
				.setParameter("userId", userId).getResultList();
	}

	@Override
	public RCUserCred findCredsForUser(String screenName) {
		// Ordering by id makes the first of several matches the one with the lowest id.
		return first(UnitOfWork.read().createQuery("SELECT c FROM RCUserCred c WHERE c.username = :username ORDER BY c.id", RCUserCred.class)
				.setParameter("username", screenName));
	}

	@Override
	public RCUserCred findCredForUser(long instanceId, long userId) {
		return first(UnitOfWork.read().createQuery("SELECT c FROM RCUserCred c WHERE c.instance.id = :instanceId AND c.userId = :userId", RCUserCred.class)
				.setParameter("instanceId", instanceId).setParameter("userId", userId));
	}

	@Override
	public List<RCUserCred> findUserCredsForInstance(long instanceId) {
		return UnitOfWork.read().createQuery("SELECT c FROM RCUserCred c WHERE c.instance.id = :instanceId ORDER BY c.id", RCUserCred.class)
				.setParameter("instanceId", instanceId).getResultList();
	}

	@Override
	public long countUserAppInstances(long userId) {
		// Counts distinct instance ids among the user's credentials; for example, credentials on
		// instances 3, 3 and 7 give 2.
		return UnitOfWork.read().createQuery("SELECT COUNT(DISTINCT c.instance.id) FROM RCUserCred c WHERE c.userId = :userId", Long.class)
				.setParameter("userId", userId).getSingleResult();
	}

	@Override
	public long countUsersForAppInstance(long instanceId) {
		return UnitOfWork.read().createQuery("SELECT COUNT(c) FROM RCUserCred c WHERE c.instance.id = :instanceId", Long.class)
				.setParameter("instanceId", instanceId).getSingleResult();
	}

	@Override
	public void updateUser(long instanceId, long userId, String user, String password) {
		// Opens the write context before the instance is loaded and changed; nothing is committed
		// here.
		UnitOfWork.write();
		RCAppInstance instance = findInstanceById(instanceId);
		if (instance == null) {
			throw new IllegalArgumentException("No application instance " + instanceId);
		}
		// Changes the instance in place, and a new credential reaches the database through the
		// cascade on credentials.
		instance.addUserCredential(userId, user, password);
	}

	@Override
	public RCAppInstance findInstanceById(long id) {
		return UnitOfWork.read().find(RCAppInstance.class, id);
	}

	@Override
	public List<RCAppInstance> findAllInstances() {
		return UnitOfWork.read().createQuery("SELECT i FROM RCAppInstance i ORDER BY i.name", RCAppInstance.class).getResultList();
	}

	@Override
	public void save(RCAppInstance instance) {
		EntityManager em = UnitOfWork.write();
		// An id of 0, the default of the unset long, marks a new instance to persist; for example,
		// new RCAppInstance("x") is persisted, while a loaded one is merged.
		if (instance.getId() == 0) {
			em.persist(instance);
		} else {
			em.merge(instance);
		}
	}

	/**
	 * Commits at once: LiferayAuthProvider.removeDomain, its caller, does not commit.
	 */
	@Override
	public void delete(RCAppInstance instance) {
		EntityManager em = UnitOfWork.write();
		// Merging first turns a detached instance into a managed one, because remove needs a
		// managed entity. The cascade on credentials removes its credentials as well.
		em.remove(em.contains(instance) ? instance : em.merge(instance));
		uow.commit();
	}

	/**
	 * Revision 1 to 2 (REV_COLUMN_RENAME): the credential password column "password" became
	 * "password_", the way Liferay names columns after SQL keywords. The schema update has already
	 * added "password_" when this runs, so the rename copies the values and drops the old column.
	 */
	public void migratePost(int revision) throws SQLException {
		if (revision != 1) {
			return;
		}
		Connection connection = LiferaySQLUtil.getConnection();
		try {
			Statement s = connection.createStatement();
			// WHERE 1 = 0 returns no rows but still yields the column metadata, which shows
			// whether the old column remains.
			ResultSetMetaData md = s.executeQuery("SELECT * FROM synergy_UserCred WHERE 1 = 0").getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				if ("password".equalsIgnoreCase(md.getColumnName(i))) {
					// Copies only rows whose new column is still null, then drops the old column.
					// If the column is already gone, the loop finds nothing and the method changes
					// nothing.
					s.executeUpdate("UPDATE synergy_UserCred SET password_ = password WHERE password_ IS NULL");
					s.executeUpdate("ALTER TABLE synergy_UserCred DROP COLUMN password");
					return;
				}
			}
		} finally {
			connection.close();
		}
	}

	private static <T> T first(TypedQuery<T> query) {
		// setMaxResults(1) fetches at most one row, and an empty result becomes null instead of
		// the exception getSingleResult would throw.
		List<T> results = query.setMaxResults(1).getResultList();
		return results.isEmpty() ? null : results.get(0);
	}
}
