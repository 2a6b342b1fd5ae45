/*
 * Records failed portal logins and passes each one to every listener registered for login
 * failures. Each failure callback resolves the user id. It copies the request's "remoteAddr"
 * parameter into the header map as "x-forwarded-for" and then calls createEvent and
 * notifyListeners. createEvent reuses and consumes a success event stored by
 * LoginPostActionListener for that user, if one exists, and overwrites its status, addresses, date
 * and domain. A listener that throws is logged, and the remaining listeners still run.
 */
package com.obviro.nva.portal.events;

import com.obviro.nva.AdapterFactory;
import com.obviro.nva.AdapterListener;
import com.obviro.nva.SecureFactory;
import com.obviro.redcell.interfaces.core.events.UserSignOnEvent;
import com.obviro.redcell.interfaces.core.types.OSType;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.Organization;
import com.liferay.portal.model.User;
import com.liferay.portal.security.auth.AuthException;
import com.liferay.portal.security.auth.AuthFailure;
import com.liferay.portal.service.UserLocalServiceUtil;
import com.liferay.portal.util.PortalUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoginFailureEvent implements AuthFailure {

	private static Log LOG = LogFactoryUtil.getLog(LoginFailureEvent.class);

	public void onFailureByEmailAddress(long companyId, String emailAddress, Map<String, String[]> headerMap,
			Map<String, String[]> parameterMap) throws AuthException {

		// Any failure, including an unknown email address, is swallowed, so no event is sent and
		// the caller's authentication flow sees no exception.
		try {
			long userId = UserLocalServiceUtil.getUserIdByEmailAddress(companyId, emailAddress);
			if (headerMap != null && parameterMap != null && parameterMap.containsKey("remoteAddr")) {
				// This replaces any forwarded header the client sent, so getParam later returns
				// the first element of the "remoteAddr" parameter as the user address.
				headerMap.put("x-forwarded-for", parameterMap.get("remoteAddr"));
			}
			notifyListeners(userId, createEvent(userId, headerMap));

		} catch (Throwable e) {
		}

	}

	public void onFailureByScreenName(long companyId, String screenName, Map<String, String[]> headerMap,
			Map<String, String[]> parameterMap) throws AuthException {

		// Only Exception is caught here, unlike the email variant, so an Error thrown during
		// lookup or notification still propagates.
		try {
			long userId = UserLocalServiceUtil.getUserIdByScreenName(companyId, screenName);
			if (headerMap != null && parameterMap != null && parameterMap.containsKey("remoteAddr")) {
				headerMap.put("x-forwarded-for", parameterMap.get("remoteAddr"));
			}
			notifyListeners(userId, createEvent(userId, headerMap));

		} catch (Exception e) {
		}
	}

	public void onFailureByUserId(long companyId, long userId, Map<String, String[]> headerMap,
			Map<String, String[]> parameterMap) throws AuthException {
		// There is no try block here, so an exception from createEvent's unguarded steps reaches
		// the caller.
		if (headerMap != null && parameterMap != null && parameterMap.containsKey("remoteAddr")) {
			headerMap.put("x-forwarded-for", parameterMap.get("remoteAddr"));
		}
		notifyListeners(userId, createEvent(userId, headerMap));
	}

	protected UserSignOnEvent createEvent(long userId, Map<String, String[]> headerMap) {
		String agent = getParam("user-agent", headerMap);
		String xForward = getParam("x-forwarded-for", headerMap);
		// getLoginEvent removes the stored entry, so a success event is reused by at most one
		// failure event.
		UserSignOnEvent event = LoginPostActionListener.getLoginEvent(userId);
		if (event == null) {
			event = new UserSignOnEvent();
		}
		event.setPortalAddress(PortalUtil.getComputerAddress());
		event.setStatus(UserSignOnEvent.Status.AUTH);
		// This is null when the header map has neither a forwarded header nor a "remoteAddr"
		// parameter to copy.
		event.setUserAddress(xForward);
		if (agent != null) {
			event.setOperType(OSType.resolve(agent));
		}
		event.setLoginDate(new Date());
		// The domain defaults to 0 and changes only for a non-admin user with an organization
		// whose group exists. For organizations [A, B], the id of A's group is used.
		event.setDomainId(0);

		try {
			User user = UserLocalServiceUtil.getUser(userId);
			// The server domain is included in the event.
			// "0" domain is the default.
			if (!PortalUtil.isCompanyAdmin(user) && user.hasOrganization()) {
				List<Organization> organizations = user.getOrganizations();
				if (organizations.size() > 0) {
					Organization og = organizations.get(0);
					Group group = og.getGroup();
					if (group != null) {
						event.setDomainId(group.getGroupId());
					}
				}
			}
		} catch (Throwable t) {
		}
		return event;
	}

	protected String getParam(String key, Map<String, String[]> headerMap) {
		// Returns the first value of the header. A null map, a missing key or an empty array all
		// give null.
		if (headerMap != null && headerMap.containsKey(key) && headerMap.get(key).length > 0) {
			return headerMap.get(key)[0];
		}
		return null;
	}

	public static void notifyListeners(long userId, UserSignOnEvent event) {
		if (event == null) {
			return;
		}
		// Returning early skips fetching the list when no listener is registered.
		if (!SecureFactory.hasListeners(AdapterFactory.ListenerType.USER_LOGIN_FAIL)) {
			return;
		}
		List<AdapterListener> listeners = SecureFactory.getListeners(AdapterFactory.ListenerType.USER_LOGIN_FAIL);
		for (Iterator<AdapterListener> it = listeners.iterator(); it.hasNext();) {
			try {
				// A listener that is not a UserLoginFailListener fails the cast, which is logged
				// like any other listener error.
				UserLoginFailListener l = (UserLoginFailListener) it.next().getListener();
				l.onUserLoginFailed(userId, event);
			} catch (Throwable t) {
				LOG.warn(t.getMessage(), t);
			}
		}
	}
}
