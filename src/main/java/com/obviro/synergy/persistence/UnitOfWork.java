package com.obviro.synergy.persistence;

import com.obviro.common.domain.IUnitOfWork;
import com.obviro.synergy.dm.auth.model.RCAppInstance;
import com.obviro.synergy.dm.auth.model.RCUserCred;
import com.obviro.synergy.dm.common.model.DataRevision;
import com.obviro.synergy.dm.social.model.ChatMessage;
import com.obviro.synergy.dm.social.model.ChatStatus;
import com.liferay.portal.kernel.util.InfrastructureUtil;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;

/**
 * The thread's unit of work on the portal's DataSource. Reads run outside a transaction on a
 * cleared persistence context, so they hold no connection and see what other threads committed;
 * the first write begins the transaction. commit() also flushes changes to entities that reads
 * returned, then closes the EntityManager, so the thread's next use starts afresh.
 */
public class UnitOfWork implements IUnitOfWork {

	/**
	 * Every entity the factory maps. An entity left out is unknown to queries and to the schema
	 * update.
	 */
	private static final Class<?>[] ENTITIES = { RCAppInstance.class, RCUserCred.class, DataRevision.class, ChatStatus.class, ChatMessage.class };

	/**
	 * Volatile because close() swaps in a new ThreadLocal, so every thread's next use starts a new
	 * EntityManager.
	 */
	private static volatile ThreadLocal<EntityManager> current = new ThreadLocal<EntityManager>();
	/**
	 * Guarded by the class lock in getFactory() and close().
	 */
	private static EntityManagerFactory factory;

	private static synchronized EntityManagerFactory getFactory() {
		if (factory == null) {
			// With hbm2ddl "update", the first use creates missing tables and columns for
			// ENTITIES.
			StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
					.applySetting(AvailableSettings.DATASOURCE, InfrastructureUtil.getDataSource())
					.applySetting(AvailableSettings.HBM2DDL_AUTO, "update").build();
			try {
				MetadataSources sources = new MetadataSources(registry);
				for (Class<?> entity : ENTITIES) {
					sources.addAnnotatedClass(entity);
				}
				factory = sources.buildMetadata().buildSessionFactory();
			} catch (RuntimeException e) {
				// The registry is released when the build fails, and factory stays null, so the
				// next call tries again.
				StandardServiceRegistryBuilder.destroy(registry);
				throw e;
			}
		}
		return factory;
	}

	/**
	 * Closes the EntityManagerFactory; the next use builds a new one. Open units of work are dropped.
	 */
	public static synchronized void close() {
		current = new ThreadLocal<EntityManager>();
		if (factory != null) {
			factory.close();
			factory = null;
		}
	}

	private static EntityManager get() {
		EntityManager em = current.get();
		if (em == null) {
			// Built lazily, one per thread, and kept until commit() or close().
			em = getFactory().createEntityManager();
			current.set(em);
		}
		return em;
	}

	/**
	 * The context is cleared only when no write is pending, so an entity read for a change stays
	 * managed until the commit as long as no other read comes between.
	 */
	public static EntityManager read() {
		EntityManager em = get();
		if (!em.getTransaction().isActive()) {
			em.clear();
		}
		return em;
	}

	public static EntityManager write() {
		EntityManager em = get();
		if (!em.getTransaction().isActive()) {
			em.getTransaction().begin();
		}
		return em;
	}

	@Override
	public void commit() {
		EntityManager em = current.get();
		if (em == null) {
			return;
		}
		// Removed before committing, so even a failed commit leaves the thread to start afresh.
		current.remove();
		try {
			if (!em.getTransaction().isActive()) {
				// A read-only unit of work gets an empty transaction, so changes to entities that
				// reads returned are still flushed.
				em.getTransaction().begin();
			}
			em.getTransaction().commit();
		} finally {
			// Still active only if the commit failed before ending it.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}
}
