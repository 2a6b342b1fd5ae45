/*
 * Gives a logged-in portal user an authentication record when the auth provider has none for them.
 * If the user exists in both the portal service and the adapter's portal, and has no record, one
 * is created on the first system domain. The record uses the user id, the screen name, an empty
 * string, and the domain's default address and name. Every error is printed and swallowed, so the
 * login itself always continues.
 */
package com.obviro.nva.portal.events;

import com.obviro.nva.AdapterFactory;
import com.obviro.nva.auth.IAuthProvider;
import com.obviro.nva.auth.IAuthentication;
import com.obviro.nva.auth.ServerDomain;
import com.obviro.nva.auth.UserAuthentication;
import com.obviro.nva.portal.log.Log;
import com.obviro.nva.portal.log.LogFactory;
import com.obviro.nva.portlet.IPortletUser;
import com.liferay.portal.kernel.events.Action;
import com.liferay.portal.kernel.events.ActionException;
import com.liferay.portal.model.User;
import com.liferay.portal.service.UserLocalServiceUtil;
import com.liferay.portal.util.PortalUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginPostActionUserCheck extends Action {

	private static final Log LOG = LogFactory.getLog(LoginPostActionUserCheck.class);

	@Override
	public void run(HttpServletRequest request, HttpServletResponse response) throws ActionException {
		LOG.debug("Checking legacy user.");
		long userId = PortalUtil.getUserId(request);
		validateUser(request, userId);
	}

	/**
	 * Creates an auth record on the first system domain for a portal user that
	 * has none yet.
	 * 
	 * @param request
	 * @param userId
	 */
	public static void validateUser(HttpServletRequest request, long userId) {

		User user = null;
		try {
			// fetchUser returns null for an unknown id instead of throwing, and that case ends the
			// check quietly.
			user = UserLocalServiceUtil.fetchUser(userId);
			if (user != null) {
				IPortletUser portletUser = AdapterFactory.getPortal().getUser(userId);
				if (portletUser != null) {
					IAuthProvider provider = AdapterFactory.getAuthProvider();
					// Users who already have any authentication record are left untouched.
					if (!provider.hasAuthentication(userId)) {
						List<ServerDomain> domains = provider.getSystemDomains();
						ServerDomain singleDomain = null;
						// A null or empty domain list leaves singleDomain null, so no record is
						// created.
						if (domains != null && domains.size() > 0) {
							singleDomain = domains.get(0);
						}
						// Manually create an auth record on the first domain.
						if (singleDomain != null) {
							// The arguments go in this order: domain id, user id, screen name, an
							// empty string, the domain's default address, and the domain name.
							IAuthentication auth = UserAuthentication.create(singleDomain.getDomainId(),
									portletUser.getUserId(), portletUser.getScreenName(), "",
									singleDomain.getDefaultAddress(), singleDomain.getDomainName());
							provider.add(auth);
							// The log line is written only after provider.add returns without
							// throwing.
							LOG.debug("Checking auth for user : " + portletUser.getScreenName());
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
