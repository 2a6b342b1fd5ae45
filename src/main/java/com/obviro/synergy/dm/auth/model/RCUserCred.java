package com.obviro.synergy.dm.auth.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One user's credential on an RC application instance. The password is kept plain: it is handed
 * on to the application servers and compared with what the user types.
 */
@Entity
@Table(name = "synergy_UserCred")
public class RCUserCred {

	@Id
	@GeneratedValue(generator = "synergy_seq")
	private long id;

	/**
	 * Many credentials can share one instance; the instanceId column holds that instance's id.
	 */
	@ManyToOne
	@JoinColumn(name = "instanceId")
	private RCAppInstance instance;

	private long userId;

	@Column(name = "userName")
	private String username;

	@Column(name = "password_")
	private String password;

	protected RCUserCred() {
	}

	/**
	 * Package-private, so only code in this package creates credentials or changes their name and
	 * password.
	 */
	RCUserCred(RCAppInstance instance, long userId, String username, String password) {
		this.instance = instance;
		this.userId = userId;
		this.username = username;
		this.password = password;
	}

	public long getId() {
		return id;
	}

	public RCAppInstance getRCInstance() {
		return instance;
	}

	/**
	 * 0 stands for no instance set.
	 */
	public long getInstanceId() {
		return instance == null ? 0 : instance.getId();
	}

	public long getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	void setPassword(String password) {
		this.password = password;
	}
}
