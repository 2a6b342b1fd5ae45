package com.obviro.synergy.dm.social.model;

import com.obviro.synergy.dm.social.IChatStatus;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Persistent chat presence keyed by user id. It reads online only while the stored flag is set and
 * modifiedDate lies in the future, so the date works as an expiry time.
 */
@Entity
@Table(name = "synergy_ChatStatus")
public class ChatStatus implements IChatStatus {

	@Id
	private long userId;

	private boolean online;

	/**
	 * New statuses start awake, so isAwake then follows isOnline.
	 */
	private boolean awake = true;

	private String message;

	@Temporal(TemporalType.TIMESTAMP)
	private Date modifiedDate = new Date(0);

	protected ChatStatus() {
	}

	public ChatStatus(long userId) {
		this.userId = userId;
	}

	@Override
	public long getUserId() {
		return userId;
	}

	@Override
	public Date getModifiedDate() {
		return modifiedDate;
	}

	@Override
	public void setModifiedDate(long millis) {
		this.modifiedDate = new Date(millis);
	}

	@Override
	public void setOnline(boolean online) {
		this.online = online;
	}

	@Override
	public boolean isOnline() {
		// With modifiedDate one second in the past, this is false even when online is true.
		return online && modifiedDate.getTime() > System.currentTimeMillis();
	}

	/**
	 * Awake means online and not idle.
	 */
	@Override
	public boolean isAwake() {
		return awake && isOnline();
	}

	public void setAwake(boolean awake) {
		this.awake = awake;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
