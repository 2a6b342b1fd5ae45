package com.obviro.synergy.dm.common;

/**
 * A stored revision number per key, for data migrations.
 */
public interface IDataRevisionService {

	/**
	 * 0 for a key never saved.
	 */
	int findCurrentRevision(String key);

	/**
	 * Durable on IUnitOfWork.commit().
	 */
	void saveRevision(String key, int revision);
}
