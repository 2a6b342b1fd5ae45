/*
 * Runs before each request, in two parts. First, for a signed-in user it sets the theme's home
 * URL. Non-admins with an organization get their first organization's group, and others on "/" get
 * the scope group. Requests for exactly "/" are redirected there. Second, it runs the startup
 * hooks from NVBeanContext under a lock. Hooks that succeed are removed, and failed ones are
 * retried on later requests until none remain.
 */
package com.obviro.nva.portal.events;

import com.obviro.nvcore.config.ActionLoader;
import com.obviro.nvcore.config.NVBeanContext;
import com.liferay.portal.kernel.events.Action;
import com.liferay.portal.kernel.events.ActionException;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.model.Organization;
import com.liferay.portal.model.User;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portal.util.PortalUtil;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServicePreAction extends Action {

	private static final Log LOG = LogFactory.getLog(ServicePreAction.class);
	/**
	 * Holds only hooks that have not yet succeeded. It is loaded lazily and shrinks as hooks
	 * succeed.
	 */
	List<ActionLoader> actionHooks;
	/**
	 * This is volatile so the unlocked check sees a true value set by another thread inside the
	 * lock.
	 */
	volatile boolean isRun;
	private final Object QUEUE_LOCK = new Object();

	@Override
	public void run(HttpServletRequest req, HttpServletResponse res) throws ActionException {

		// User override Organization Url Start page
		ThemeDisplay display = (ThemeDisplay) req.getAttribute("THEME_DISPLAY");

		if (display != null && display.isSignedIn()) {
			try {
				User user = display.getUser();
				if (!PortalUtil.isCompanyAdmin(user) && user.hasOrganization()) {
					// Only the first organization in the returned list decides the home page.
					Organization og = user.getOrganizations().get(0);
					// The home URL is a servlet mapping prefix from portal properties followed by
					// the group's friendly URL. The private mapping is used when the organization
					// has private pages.
					if (og.hasPrivateLayouts()) {
						display.setURLHome(PropsUtil.get("layout.friendly.url.private.group.servlet.mapping")
								+ og.getGroup().getFriendlyURL());
					} else {
						display.setURLHome(PropsUtil.get("layout.friendly.url.public.servlet.mapping")
								+ og.getGroup().getFriendlyURL());
					}

					String url = (String) req.getAttribute("CURRENT_URL");
					if (url != null && url.equals("/")) {
						// Only a request for exactly "/" is redirected. Other pages continue with
						// the updated home URL.
						res.sendRedirect(display.getURLHome());
					}
				} else {
					String url = (String) req.getAttribute("CURRENT_URL");
					// Admins and users without organizations are redirected only from "/", and
					// only when a scope group exists, always through the private mapping.
					if ("/".equals(url) && display.getScopeGroup() != null) {
						display.setURLHome(PropsUtil.get("layout.friendly.url.private.group.servlet.mapping")
								+ display.getScopeGroup().getFriendlyURL());
						/**
						 * Direct the user to the newly set home page.
						 */
						res.sendRedirect(display.getURLHome());
					}
				}
			} catch (Exception e) {
				// Errors are logged, and the startup-hook part below still runs.
				LOG.error(e.getMessage(), e);
			}
		}

		/**
		 * Startup listener initialization.
		 */
		if (!isRun) {
			synchronized (QUEUE_LOCK) {
				// The flag is checked again inside the lock, because another thread may have
				// completed the hooks while this one waited.
				if (!isRun) {
					if (actionHooks == null) {
						actionHooks = NVBeanContext.getActionHooks();
					}

					// With nothing to run, the flag is set so later requests skip the lock
					// entirely.
					if (actionHooks == null || actionHooks.isEmpty()) {
						LOG.info("No Action Startup registrants found... skipping.");
						isRun = true;
						return;
					}
					Iterator<ActionLoader> it = actionHooks.iterator();
					while (it.hasNext()) {
						ActionLoader al = it.next();
						LOG.info("=> Calling action on registered class: " + al.getClazz().getName());
						try {
							// A hook that returns false or throws stays in the list and is retried
							// on the next request.
							if (al.getImporter().run(al.getType())) {
								// remove if successful.
								it.remove();
							}
						} catch (Throwable t) {
							LOG.warn("Error invoking hook: " + t.getMessage());
						}
					}
					// The flag stays false while any hook is pending, so every later request takes
					// the lock and retries the rest.
					isRun = actionHooks.isEmpty();
				}
			}
		}
	}
}
