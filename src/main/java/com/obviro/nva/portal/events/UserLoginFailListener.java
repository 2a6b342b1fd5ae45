/*
 * Receives the user id and sign-on event of each failed portal sign-in.
 */
package com.obviro.nva.portal.events;

import com.obviro.redcell.interfaces.core.events.UserSignOnEvent;

/**
 * Hears failed portal sign-ins.
 */
public interface UserLoginFailListener {

	void onUserLoginFailed(long userId, UserSignOnEvent event);
}
