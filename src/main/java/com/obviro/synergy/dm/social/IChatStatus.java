package com.obviro.synergy.dm.social;

import java.util.Date;

/**
 * A user's chat presence. The modified date is when the online state runs out: once it has
 * passed, the status reads offline.
 */
public interface IChatStatus {

	long getUserId();

	Date getModifiedDate();

	/**
	 * Milliseconds since the epoch. A time in the past makes isOnline false even while online is
	 * set.
	 */
	void setModifiedDate(long millis);

	void setOnline(boolean online);

	boolean isOnline();

	boolean isAwake();

	String getMessage();
}
