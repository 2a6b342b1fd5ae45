package com.obviro.nva.portal.events;

public class ChatNotificationListener {

	public static ChatNotificationListener getInstance() {
		throw new UnsupportedOperationException("ChatNotificationListener.getInstance");
	}
}
