package com.obviro.nva.auth;

/**
 * One server of a domain; the id is its position in the domain's server list.
 */
public class ApplicationServer {

	/**
	 * Being a list position, the same id repeats across domains.
	 */
	private final long id;
	private final String ipAddress;

	public ApplicationServer(long id, String ipAddress) {
		this.id = id;
		this.ipAddress = ipAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}
}
