/*
 * A read-only view of a layout's plid, layout id and friendly URL, implemented by LayoutImpl.
 */
package com.obviro.nva.portal.model;

public interface Layout {

	long getPlid();

	long getLayoutId();

	String getFriendlyURL();
}
