/*
 * Each live-users payload is parsed as JSON. Only the signIn and signOut commands reach
 * ChatService, which is looked up through Factory on every message. Any other command is ignored.
 */
package com.obviro.nva.portal.events;

import com.obviro.common.binder.Factory;
import com.obviro.nva.social.chat.ChatService;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.messaging.BaseMessageListener;
import com.liferay.portal.kernel.messaging.DestinationNames;
import com.liferay.portal.kernel.messaging.Message;
import com.liferay.portal.kernel.messaging.MessageBusUtil;

/**
 * Keeps the chat status in step with the portal's live-users sign-in and sign-out messages.
 * getInstance() registers the one listener; the destination keeps it once.
 */
public class ChatNotificationListener extends BaseMessageListener {

	private static ChatNotificationListener instance;

	public static synchronized ChatNotificationListener getInstance() {
		if (instance == null) {
			instance = new ChatNotificationListener();
		}
		// This runs on every call, including calls that find the instance already built, so
		// repeated calls hand the same object to the destination again.
		MessageBusUtil.registerMessageListener(DestinationNames.LIVE_USERS, instance);
		return instance;
	}

	@Override
	protected void doReceive(Message message) throws Exception {
		JSONObject json = JSONFactoryUtil.createJSONObject((String) message.getPayload());
		String command = json.getString("command");
		if ("signIn".equals(command) || "signOut".equals(command)) {
			// The flag is true only for signIn, so a signOut forces the user's chat status
			// offline.
			Factory.getInstance(ChatService.class).forceStatus(json.getLong("userId"), "signIn".equals(command));
		}
	}
}
