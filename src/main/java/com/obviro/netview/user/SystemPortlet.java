package com.obviro.netview.user;

import com.liferay.portal.theme.ThemeDisplay;

/**
 * A portlet shown from the control panel; equal by id and manage-menu flag.
 */
public class SystemPortlet {

	private final String portletId;
	private final boolean showInManageMenu;

	private SystemPortlet(String portletId, boolean showInManageMenu) {
		this.portletId = portletId;
		this.showInManageMenu = showInManageMenu;
	}

	public static SystemPortlet get(String portletId) {
		return get(portletId, false);
	}

	public static SystemPortlet get(String portletId, boolean showInManageMenu) {
		// Always a new object, so compare portlets with equals, not ==.
		return new SystemPortlet(portletId, showInManageMenu);
	}

	public String getPortletId() {
		return portletId;
	}

	public boolean isShowInManageMenu() {
		return showInManageMenu;
	}

	/**
	 * The control panel URL maximized on this portlet; it always holds a query.
	 */
	public String getPortletURL(ThemeDisplay td) {
		String base = td.getURLControlPanel();
		// Uses & when the base already has a query: "base?x=1" gives "base?x=1&p_p_id=…", and a
		// bare "base" gives "base?p_p_id=…".
		return base + (base.indexOf('?') < 0 ? "?" : "&") + "p_p_id=" + portletId + "&p_p_lifecycle=0&p_p_state=maximized";
	}

	@Override
	public int hashCode() {
		// Consistent with equals. An id hashing to h gives 2h, or 2h+1 with the manage-menu flag.
		return portletId.hashCode() * 2 + (showInManageMenu ? 1 : 0);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SystemPortlet && portletId.equals(((SystemPortlet) obj).portletId)
				&& showInManageMenu == ((SystemPortlet) obj).showInManageMenu;
	}
}
