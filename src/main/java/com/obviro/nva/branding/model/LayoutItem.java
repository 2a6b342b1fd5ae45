/*
 * Mutable description of one page for a branding transaction. The constructors fill the page
 * fields, and hidden() and addPortlet() chain further settings. The item becomes a page only when
 * the transaction commits it. The default-page and linked-parent subclasses mark themselves by
 * setting the isDefault and isLinked flags.
 */
package com.obviro.nva.branding.model;

import com.obviro.nva.branding.AbstractBrandingItem;
import com.obviro.nva.branding.IBrandingTransaction;
import com.obviro.nva.portal.model.Layout;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Locale;
import java.util.Map;

/**
 * A page to create on commit, with the portlets placed in its columns.
 */
public class LayoutItem<T> extends AbstractBrandingItem {

	String name;
	Map<Locale, String> localizedNames;
	boolean privateLayout;
	String friendlyURL;
	LayoutType layoutType;
	Layout parentLayout;
	boolean isHidden;
	boolean isLinked;
	boolean isDefault;
	/**
	 * ArrayListMultimap keeps each column's portlets in insertion order and accepts the same
	 * PortletItem more than once.
	 */
	final ListMultimap<ColumnPos, PortletItem> portlets = ArrayListMultimap.create();

	public LayoutItem(IBrandingTransaction branding, String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType) {
		this(branding, name, localizedNames, privateLayout, friendlyURL, layoutType, null);
	}

	public LayoutItem(IBrandingTransaction branding, String name, Map<Locale, String> localizedNames, boolean privateLayout, String friendlyURL, LayoutType layoutType, Layout parentLayout) {
		super(branding);
		this.name = name;
		this.localizedNames = localizedNames;
		this.privateLayout = privateLayout;
		this.friendlyURL = friendlyURL;
		this.layoutType = layoutType;
		this.parentLayout = parentLayout;
	}

	/**
	 * Returns this so calls can chain, but typed as LayoutItem<T>, not as the subclass.
	 */
	public LayoutItem<T> hidden(boolean isHidden) {
		this.isHidden = isHidden;
		return this;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public LayoutItem<T> addPortlet(ColumnPos column, PortletItem portlet) {
		portlets.put(column, portlet);
		return this;
	}
}
