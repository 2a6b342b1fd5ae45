package com.obviro.nva.portal.events;

public class LoginActions {

	public static LoginActions getInstance() {
		throw new UnsupportedOperationException("LoginActions.getInstance");
	}

	public void registerMessageListener() {
		throw new UnsupportedOperationException("LoginActions.registerMessageListener");
	}
}
