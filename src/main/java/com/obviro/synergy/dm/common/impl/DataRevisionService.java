/*
 * Reads and writes a revision number per string key through the thread's unit of work;
 * saveRevision only stages the change on the write context, and it becomes durable when that unit
 * of work commits.
 */
package com.obviro.synergy.dm.common.impl;

import com.obviro.synergy.dm.common.IDataRevisionService;
import com.obviro.synergy.dm.common.model.DataRevision;
import com.obviro.synergy.persistence.UnitOfWork;

import javax.persistence.EntityManager;

public class DataRevisionService implements IDataRevisionService {

	@Override
	public int findCurrentRevision(String key) {
		DataRevision revision = UnitOfWork.read().find(DataRevision.class, key);
		return revision == null ? 0 : revision.getRevision();
	}

	@Override
	public void saveRevision(String key, int revision) {
		EntityManager em = UnitOfWork.write();
		DataRevision stored = em.find(DataRevision.class, key);
		// Inserts a row on the first save of a key, otherwise updates the managed entity found in
		// the same write context.
		if (stored == null) {
			em.persist(new DataRevision(key, revision));
		} else {
			stored.setRevision(revision);
		}
	}
}
