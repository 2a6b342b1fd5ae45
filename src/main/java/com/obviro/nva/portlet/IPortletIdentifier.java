package com.obviro.nva.portlet;

/**
 * Names a portlet: getPortletId() is the portlet name, getResolvedId() the portal's portlet id.
 */
public interface IPortletIdentifier {

	String getPortletId();

	/**
	 * Compare portal ids with getResolvedId, not with the portlet name.
	 */
	String getResolvedId();
}
