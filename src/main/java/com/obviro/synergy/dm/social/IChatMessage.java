/*
 * Read-only view of one chat message between two user ids.
 */
package com.obviro.synergy.dm.social;

import java.util.Date;

public interface IChatMessage {

	long getFromUserId();

	long getToUserId();

	String getContent();

	Date getCreateDate();
}
