package com.obviro.common.domain;

/**
 * The thread's unit of work: services write inside it and commit() makes the writes durable.
 */
public interface IUnitOfWork {

	/**
	 * Call once the thread's writes are done; until then they are not durable.
	 */
	void commit();
}
