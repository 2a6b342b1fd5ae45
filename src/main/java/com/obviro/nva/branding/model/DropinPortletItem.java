package com.obviro.nva.branding.model;

/**
 * A portlet dropped in with a custom title and a binding preference.
 */
public class DropinPortletItem extends PortletItem {

	String title;
	String binding;

	public DropinPortletItem(String portletId, String title, String binding, boolean isBorderVisible) {
		// Never instanceable or duplicate-allowed, and it has no preferences map, so
		// getPreferences() returns null.
		super(portletId, false, isBorderVisible, false, null);
		this.isDropinPortletItem = true;
		this.title = title;
		this.binding = binding;
	}
}
