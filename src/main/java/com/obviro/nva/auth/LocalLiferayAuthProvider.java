/*
 * Local variant whose domain removal does nothing and whose domain creation always returns -2
 * without saving anything.
 */
package com.obviro.nva.auth;

public class LocalLiferayAuthProvider extends LiferayAuthProvider {
	@Override
	public void removeDomain(ServerDomain domain) throws DomainException {
	}

	@Override
	public synchronized long addDomain(ServerDomain domain) throws DomainException {
		return -2;
	}
}
