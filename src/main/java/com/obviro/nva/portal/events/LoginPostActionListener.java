/*
 * Records a successful sign-on after login. It builds a UserSignOnEvent from the request (dates,
 * addresses, OS, browser) and stores it in two static maps, keyed by user id and by session id. It
 * then updates the user's last-login address. While that update runs, the user id sits in
 * loginIgnore so that ignoreUpdateEvent lets update listeners skip the change.
 * getLoginEvent(userId) consumes the per-user entry, which LoginFailureEvent uses to seed failure
 * events. The terms-of-use agreement can optionally be reset on every login.
 */
package com.obviro.nva.portal.events;

import com.obviro.nva.portal.PortalPropsUtil;
import com.obviro.redcell.interfaces.core.events.UserSignOnEvent;
import com.obviro.redcell.interfaces.core.types.BrowserType;
import com.obviro.redcell.interfaces.core.types.OSType;
import com.liferay.portal.kernel.events.Action;
import com.liferay.portal.kernel.events.ActionException;
import com.liferay.portal.kernel.servlet.BrowserSnifferUtil;
import com.liferay.portal.kernel.util.StringPool;
import com.liferay.portal.service.UserLocalServiceUtil;
import com.liferay.portal.util.PortalUtil;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginPostActionListener extends Action {

	/**
	 * Only the presence of a key matters, and the value is always TRUE. A key exists only while
	 * updateLastLogin is inside its try block.
	 */
	protected static ConcurrentMap<Long, Boolean> loginIgnore = new ConcurrentHashMap<>();

	@Override
	public void run(HttpServletRequest request, HttpServletResponse response) throws ActionException {
		long userId = PortalUtil.getUserId(request);
		// The terms-of-use reset runs before the last-login update and does not depend on its
		// outcome.
		forceTermsOfUseIfPreferred(userId);
		updateLastLogin(request, userId);
	}

	public static String updateLastLogin(HttpServletRequest request, long userId) {
		// Uses domain id 0 when no domain is given.
		return updateLastLogin(request, userId, 0);
	}

	private static String FORCE_TERMS_USE_PROP = "force.termsofuse.each.login";

	public static void forceTermsOfUseIfPreferred(long userId) {
		// The property is read on each call. Its default is "false", and parseBoolean accepts only
		// "true" in any letter case.
		if (Boolean.parseBoolean(PortalPropsUtil.get(FORCE_TERMS_USE_PROP, "false"))) {
			try {
				// Clears the user's agreed flag. A failure is printed and does not stop the login
				// action.
				UserLocalServiceUtil.updateAgreedToTermsOfUse(userId, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Records the login event and updates the last login info. The userId is
	 * marked while updating so that update listeners can skip this update.
	 * 
	 * @param request
	 * @param userId
	 * @param domainId
	 * @return the user address of the login event
	 */
	public static String updateLastLogin(HttpServletRequest request, long userId, long domainId) {

		UserSignOnEvent event = createEvent(request);
		event.setDomainId(domainId);

		try {
			// mark this userId to skip the listener.
			loginIgnore.put(userId, Boolean.TRUE);

			// save the event record to be logged later.
			eventHolder.put(userId, event);

			// save the event by session id as well.
			eventHolderBySession.put(request.getSession().getId(), event);
			// This runs while the user id is flagged, so update listeners fired by it can
			// recognize it through ignoreUpdateEvent.
			UserLocalServiceUtil.updateLastLogin(userId, event.getUserAddress());
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// The finally block always clears the flag. Otherwise a failed update would leave
			// ignoreUpdateEvent returning true for this user.
			loginIgnore.remove(userId);
		}
		return event.getUserAddress();
	}

	public static boolean ignoreUpdateEvent(long userId) {
		return loginIgnore.containsKey(userId);
	}

	/**
	 * A later login by the same user replaces the entry. Entries stay until
	 * getLoginEvent(userId...) removes them.
	 */
	protected static ConcurrentMap<Long, UserSignOnEvent> eventHolder = new ConcurrentHashMap<>();
	/**
	 * getLoginEvent(userId, sessionId) reads these entries without removing them, so the same
	 * event can be returned for a session more than once.
	 */
	protected static ConcurrentMap<String, UserSignOnEvent> eventHolderBySession = new ConcurrentHashMap<>();

	/**
	 * Unlike getLoginEvent, this only peeks and leaves the entry in place.
	 */
	public static String getLoginEventIP(long userId) {
		UserSignOnEvent event = eventHolder.get(userId);
		if (event != null) {
			return event.getUserAddress();
		}
		return null;
	}

	public static UserSignOnEvent getLoginEvent(long userId) {
		return eventHolder.remove(userId);
	}

	public static UserSignOnEvent getLoginEvent(long userId, String sessionId) {
		// The per-user entry takes priority and is consumed. The session entry is only a fallback.
		UserSignOnEvent e = eventHolder.remove(userId);
		if (e == null) {
			e = eventHolderBySession.get(sessionId);
		}
		return e;
	}

	/**
	 * Create user login event.
	 * 
	 * @param request
	 */
	public static UserSignOnEvent createEvent(HttpServletRequest request) {

		UserSignOnEvent event = new UserSignOnEvent();
		event.setLoginDate(new Date());
		event.setStatus(UserSignOnEvent.Status.SUCCESS);
		event.setPortalAddress(PortalUtil.getComputerAddress());
		// When a forwarded header exists, the socket peer address is stored as the proxy and the
		// header becomes the user address. Without the header, the proxy is null.
		event.setProxyAddress(request.getHeader("x-forwarded-for") == null ? null : request.getRemoteAddr());
		event.setUserAddress(getRemoteAddress(request));

		String agent = getUserAgent(request);

		event.setOperType(OSType.resolve(agent));

		// native browser sniffer
		BrowserType type = BrowserType.OTHER;
		// The first matching check wins, and a request matching none stays OTHER.
		if (BrowserSnifferUtil.isChrome(request)) {
			type = BrowserType.CHROME;
		} else if (BrowserSnifferUtil.isFirefox(request)) {
			type = BrowserType.FIREFOX;
		} else if (BrowserSnifferUtil.isIe(request)) {
			type = BrowserType.IE;
		} else if (BrowserSnifferUtil.isWebKit(request)) {
			type = BrowserType.WEBKIT;
		} else if (BrowserSnifferUtil.isMozilla(request)) {
			type = BrowserType.MOZILLA;
		} else if (BrowserSnifferUtil.isGecko(request)) {
			type = BrowserType.GECKO;
		} else if (BrowserSnifferUtil.isOpera(request)) {
			type = BrowserType.OPERA;
		}

		event.setBrowser(type, BrowserSnifferUtil.getVersion(request));

		return event;
	}

	protected static String getUserAgent(HttpServletRequest request) {
		String userAgent = StringPool.BLANK;
		if (request != null) {
			// The lower-cased header is cached as a request attribute, so later calls in the same
			// request reuse it. A missing header is cached as blank.
			userAgent = (String) request.getAttribute("User-Agent");
			if (userAgent == null) {
				String userAgentHeader = request.getHeader("User-Agent");
				if (userAgentHeader != null) {
					userAgent = userAgentHeader.toLowerCase();
				} else {
					userAgent = StringPool.BLANK;
				}
				request.setAttribute("User-Agent", userAgent);
			}
		}
		return userAgent;
	}

	public static String getRemoteAddress(HttpServletRequest request) {
		String ip = request.getHeader("x-forwarded-for");
		// A value of length 0 or 1 falls back to the socket address. A multi-hop value such as "a,
		// b" is returned whole.
		if (ip != null && ip.length() > 1) {
			return ip;
		} else {
			return request.getRemoteAddr();
		}
	}

}
