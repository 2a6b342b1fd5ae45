/*
 * A portlet's title, ownership flag, and edit-mode availability and URL.
 */
package com.obviro.nva.portlet;

public interface IPortlet {

	String getPortletTitle();

	void setPortletTitle(String title);

	boolean isOwner();

	boolean isEditModeAvailable();

	void setEditModeURL(String url);
}
