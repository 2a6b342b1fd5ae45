/*
 * Registers and removes portlets, and builds portlet URLs from a string or int id with optional
 * parameters.
 */
package com.obviro.nva.portlet;

public interface ISystemPortlet {

	void registerPortlet(String portletId, boolean showInManageMenu);

	void removePortlet(String portletId);

	String getPortletURL(String portletId);

	String getPortletURL(int portletId);

	String getPortletURL(int portletId, String... params);

	String getPortletURL(String portletId, String... params);
}
