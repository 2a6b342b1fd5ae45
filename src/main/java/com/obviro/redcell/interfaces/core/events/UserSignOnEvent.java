/*
 * A mutable record filled by setters. Only userAddress has a getter; the other fields show up only
 * through toString, which LoginActions logs for a sign-in.
 */
package com.obviro.redcell.interfaces.core.events;

import com.obviro.redcell.interfaces.core.types.BrowserType;
import com.obviro.redcell.interfaces.core.types.OSType;

import java.util.Date;

/**
 * One sign-on attempt: who, from where, with what, and how it ended.
 */
public class UserSignOnEvent {

	public enum Status {
		SUCCESS, AUTH
	}

	private Status status;
	private Date loginDate;
	private String portalAddress;
	private String proxyAddress;
	private String userAddress;
	private OSType operType;
	private BrowserType browser;
	private String browserVersion;
	/**
	 * This is a primitive, so it stays 0 until setDomainId is called.
	 */
	private long domainId;

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setLoginDate(Date loginDate) {
		this.loginDate = loginDate;
	}

	public void setPortalAddress(String portalAddress) {
		this.portalAddress = portalAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public String getUserAddress() {
		return userAddress;
	}

	public void setUserAddress(String userAddress) {
		this.userAddress = userAddress;
	}

	public void setOperType(OSType operType) {
		this.operType = operType;
	}

	/**
	 * The browser and its version are set together, and toString prints them separated by a space,
	 * as in CHROME followed by the version string.
	 */
	public void setBrowser(BrowserType browser, String version) {
		this.browser = browser;
		this.browserVersion = version;
	}

	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}

	@Override
	public String toString() {
		// Unset fields print as null, and domainId prints as 0; for example, status=null appears
		// when setStatus was never called.
		return "UserSignOnEvent [status=" + status + ", loginDate=" + loginDate + ", portalAddress=" + portalAddress
				+ ", proxyAddress=" + proxyAddress + ", userAddress=" + userAddress + ", operType=" + operType
				+ ", browser=" + browser + " " + browserVersion + ", domainId=" + domainId + "]";
	}
}
