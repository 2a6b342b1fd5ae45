/*
 * Group id and creator user id, which GroupImpl provides over a portal group.
 */
package com.obviro.nva.portal.model;

public interface Group {

	long getGroupId();

	long getCreatorUserId();
}
