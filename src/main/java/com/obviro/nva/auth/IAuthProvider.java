/*
 * Contract for the credential store that AdapterFactory.getAuthProvider() resolves through
 * Factory. Methods that take a userId scope their answer to that one user, while their no-argument
 * twins cover all users. Credential and domain writes, and domain lookup by id, throw
 * DomainException.
 */
package com.obviro.nva.auth;

import com.obviro.nva.portlet.IAuthPortletUser;

import java.util.List;

/**
 * Per-user credentials for the domains (RC application instances), and the domains themselves.
 */
public interface IAuthProvider {

	List<IAuthentication> getAuthentication();

	List<IAuthentication> getAuthenticationForUser(long userId);

	/**
	 * Takes only an instance id, although UserAuthentication equality also compares the user id.
	 */
	IAuthentication getAuthentication(long instanceId);

	List<IAuthPortletUser> getUsersForDomain(long instanceId);

	boolean hasAuthentication();

	boolean hasAuthentication(long userId);

	boolean isMultiDomain();

	boolean isMultiDomain(long userId);

	void update(IAuthentication auth) throws DomainException;

	void add(IAuthentication auth) throws DomainException;

	void remove(IAuthentication auth) throws DomainException;

	long addDomain(ServerDomain domain) throws DomainException;

	ServerDomain getDomain(long domainId) throws DomainException;

	List<ServerDomain> getSystemDomains();

	void removeDomain(ServerDomain domain) throws DomainException;

	void updateDomain(ServerDomain domain) throws DomainException;

	boolean isStandAlone();

	boolean hasAuthenticationChanged(long userId);
}
