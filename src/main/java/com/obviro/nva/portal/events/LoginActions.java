package com.obviro.nva.portal.events;

import com.obviro.netview.user.OnlineUser;
import com.obviro.redcell.interfaces.core.events.UserSignOnEvent;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.messaging.BaseMessageListener;
import com.liferay.portal.kernel.messaging.DestinationNames;
import com.liferay.portal.kernel.messaging.Message;
import com.liferay.portal.kernel.messaging.MessageBusUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Follows the portal's live-users messages: a sign-in marks the user online and logs the sign-on
 * event kept at login, a sign-out takes the user off again.
 */
public class LoginActions extends BaseMessageListener {

	private static final Log LOG = LogFactory.getLog(LoginActions.class);
	/**
	 * Built when the class loads, so getInstance() needs no lock and never returns null.
	 */
	private static final LoginActions INSTANCE = new LoginActions();

	public static LoginActions getInstance() {
		return INSTANCE;
	}

	/**
	 * The destination keeps a listener once, however often it registers.
	 */
	public void registerMessageListener() {
		MessageBusUtil.registerMessageListener(DestinationNames.LIVE_USERS, this);
	}

	@Override
	protected void doReceive(Message message) throws Exception {
		JSONObject json = JSONFactoryUtil.createJSONObject((String) message.getPayload());
		long userId = json.getLong("userId");
		String command = json.getString("command");
		// Commands other than signIn and signOut leave the online users untouched.
		if ("signIn".equals(command)) {
			OnlineUser.getInstance().addUser(userId);
			// Nothing is logged when no event comes back for this user and session id.
			UserSignOnEvent event = LoginPostActionListener.getLoginEvent(userId, json.getString("sessionId"));
			if (event != null) {
				LOG.info("Sign-on of user " + userId + ": " + event);
			}
		} else if ("signOut".equals(command)) {
			OnlineUser.getInstance().removeUser(userId);
		}
	}
}
