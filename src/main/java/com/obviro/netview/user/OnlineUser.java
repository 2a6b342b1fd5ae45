/*
 * One static instance holds, for the whole process, the ids of users online in chat and the
 * registered system portlets. Both sets are concurrent, so threads add and remove without locking.
 * The getters hand out copies, so callers can iterate while other threads change the sets.
 */
package com.obviro.netview.user;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users online in chat, and the system portlets registered for the menus.
 */
public class OnlineUser {

	private static final OnlineUser INSTANCE = new OnlineUser();

	private final Set<Long> users = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
	/**
	 * SystemPortlet equality covers both the id and the manage-menu flag, so one portlet id can
	 * appear twice here.
	 */
	private final Set<SystemPortlet> systemPortlets = Collections.newSetFromMap(new ConcurrentHashMap<SystemPortlet, Boolean>());

	public static OnlineUser getInstance() {
		return INSTANCE;
	}

	/**
	 * A snapshot of the online user ids.
	 */
	public Set<Long> getUsers() {
		return new HashSet<Long>(users);
	}

	public void addUser(long userId) {
		users.add(userId);
	}

	public void removeUser(long userId) {
		users.remove(userId);
	}

	public Set<SystemPortlet> getSystemPortlets() {
		return new HashSet<SystemPortlet>(systemPortlets);
	}

	public void addSystemPortlet(SystemPortlet portlet) {
		systemPortlets.add(portlet);
	}

	public void removeSystemPortlet(SystemPortlet portlet) {
		systemPortlets.remove(portlet);
	}
}
