package com.obviro.nva.branding.model;

import com.obviro.nva.branding.IBrandingTransaction;

/**
 * A private parent page that links to a child page holding the portlets.
 */
public class LinkedLayoutItem extends LayoutItem<LinkedLayoutItem> {

	String childName;
	String childURL;

	public LinkedLayoutItem(IBrandingTransaction branding, String parentName, String childName, String friendlyURL, String childFriendlyURL, LayoutType layoutType) {
		// The parent is always private and has no localized names; only its plain name is set.
		super(branding, parentName, null, true, friendlyURL, layoutType);
		this.childName = childName;
		this.childURL = childFriendlyURL;
		this.isLinked = true;
	}
}
