package com.obviro.nva.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of one RC application instance: its servers and how many users hold credentials on it.
 */
public class ServerDomain {

	private final long domainId;
	private final String domainName;
	private final List<ApplicationServer> servers = new ArrayList<ApplicationServer>();
	private int usersAssigned;

	public ServerDomain(long domainId, String domainName) {
		this.domainId = domainId;
		this.domainName = domainName;
	}

	public long getDomainId() {
		return domainId;
	}

	public String getDomainName() {
		return domainName;
	}

	/**
	 * The live list: changes made through it change this domain.
	 */
	public List<ApplicationServer> getServers() {
		return servers;
	}

	public void addServer(ApplicationServer server) {
		servers.add(server);
	}

	/**
	 * The first server's address, or null without servers.
	 */
	public String getDefaultAddress() {
		// The order of the addServer calls decides which address is the default.
		return servers.isEmpty() ? null : servers.get(0).getIpAddress();
	}

	public void setUsersAssigned(int usersAssigned) {
		this.usersAssigned = usersAssigned;
	}
}
