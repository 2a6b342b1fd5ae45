package com.obviro.nva.branding.model;

import java.util.Map;

/**
 * A portlet placed on a layout item; instanceable portlets get an instance suffix when committed.
 */
public class PortletItem {

	private String portletId;
	private Map<String, Object> preferences;
	boolean isInstance;
	boolean isDropinPortletItem;
	boolean isBorderVisible = true;
	boolean allowDuplicate;
	String instanceId;

	/**
	 * Only an instanceable portlet gets an instance suffix on commit.
	 */
	public PortletItem(String portletId, boolean isInstance, boolean isBorderVisible, boolean allowDuplicate, Map<String, Object> preferences) {
		this.portletId = portletId;
		this.isInstance = isInstance;
		this.isBorderVisible = isBorderVisible;
		this.allowDuplicate = allowDuplicate;
		this.preferences = preferences;
	}

	public String getPortletId() {
		return portletId;
	}

	public void setPortletId(String portletId) {
		this.portletId = portletId;
	}

	/**
	 * Values are a String or a String[].
	 */
	public Map<String, Object> getPreferences() {
		// Returned as held and may be null; DropinPortletItem never sets one.
		return preferences;
	}
}
