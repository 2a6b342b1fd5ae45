/*
 * Logs a user in automatically from an "authToken" request parameter. It maps the token to a user
 * id through TokenAutoLoginRegistry and returns the credentials array the portal's auto-login
 * uses. Every other outcome returns null, so the portal does not auto-log in the user.
 */
package com.obviro.nva.portal.events;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.model.User;
import com.liferay.portal.security.auth.AutoLogin;
import com.liferay.portal.security.auth.AutoLoginException;
import com.liferay.portal.service.UserLocalServiceUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An auto login implementation that logs the user in by an auth token.
 */
public class TokenAutoLogin implements AutoLogin {

	private static final Log LOG = LogFactoryUtil.getLog(TokenAutoLogin.class);

	@Override
	public String[] login(HttpServletRequest req, HttpServletResponse res) throws AutoLoginException {
		String token = req.getParameter("authToken");

		if (token == null) {
			return null;
		}

		Long userId = TokenAutoLoginRegistry.getUserIdForToken(token);
		// A null id means the token is unknown or has expired.
		if (userId == null) {
			LOG.info("Auth Token has expired.  Redirecting to Login Page.");
			return null;
		}

		if (req.getParameterMap().isEmpty()) {
			return null;
		}

		try {
			User user = UserLocalServiceUtil.getUserById(userId);
			LOG.info("Auto Login from External Application : " + user.getScreenName());
			// Stores the user id in the session under "USER_ID" before the portal completes the
			// login.
			req.getSession().setAttribute("USER_ID", user.getUserId());
			// The array holds the user id, the stored password, and "true", the flag Liferay's
			// AutoLogin contract uses to mark the password as already encrypted.
			return new String[] { String.valueOf(user.getUserId()), user.getPassword(), "true" };
		} catch (Throwable t) {
			// A failed lookup, for example a deleted user, is printed and yields null.
			t.printStackTrace();
			return null;
		}
	}

}
