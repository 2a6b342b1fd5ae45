/*
 * A JPA entity for synergy_AppInstance. Servers live in synergy_AppServer with their position in
 * serverIndex, and credentials are RCUserCred entities cascaded with the instance. Getters return
 * read-only views, so changes go through the mutators.
 */
package com.obviro.synergy.dm.auth.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

/**
 * An RC application instance ("domain"): its servers in order and one credential per user.
 */
@Entity
@Table(name = "synergy_AppInstance")
public class RCAppInstance {

	@Id
	@GeneratedValue(generator = "synergy_seq")
	private long id;

	private String name;

	/**
	 * Loaded eagerly with the instance; serverIndex keeps the order given by addServer and
	 * setServers.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "synergy_AppServer", joinColumns = @JoinColumn(name = "instanceId"))
	@OrderColumn(name = "serverIndex")
	@Column(name = "ipAddress")
	private List<String> servers = new ArrayList<String>();

	/**
	 * orphanRemoval deletes a credential's row once removeUser takes it out of this list.
	 */
	@OneToMany(mappedBy = "instance", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<RCUserCred> credentials = new ArrayList<RCUserCred>();

	protected RCAppInstance() {
	}

	public RCAppInstance(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getServers() {
		return Collections.unmodifiableList(servers);
	}

	public void setServers(List<String> servers) {
		// Clears and refills the same list rather than replacing it; null leaves no servers.
		this.servers.clear();
		if (servers != null) {
			this.servers.addAll(servers);
		}
	}

	public void addServer(String ipAddress) {
		servers.add(ipAddress);
	}

	public void clearServers() {
		servers.clear();
	}

	public Collection<RCUserCred> getCredentials() {
		return Collections.unmodifiableList(credentials);
	}

	/**
	 * A user holds one credential per instance: adding again replaces the user name and password.
	 */
	public void addUserCredential(long userId, String userName, String password) {
		for (RCUserCred cred : credentials) {
			if (cred.getUserId() == userId) {
				cred.setUsername(userName);
				cred.setPassword(password);
				return;
			}
		}
		// RCUserCred.instance is the owning side named by mappedBy, so passing this sets the
		// stored link, and the cascade persists the new credential.
		credentials.add(new RCUserCred(this, userId, userName, password));
	}

	public void removeUser(long userId) {
		// Removing through the iterator avoids ConcurrentModificationException and drops every
		// credential of that user, not just the first.
		for (Iterator<RCUserCred> it = credentials.iterator(); it.hasNext();) {
			if (it.next().getUserId() == userId) {
				it.remove();
			}
		}
	}
}
