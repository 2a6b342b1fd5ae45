/*
 * A LayoutItem whose only addition is the isDefault flag, set after the shared constructor has
 * run.
 */
package com.obviro.nva.branding.model;

import com.obviro.nva.branding.IBrandingTransaction;

import java.util.Locale;
import java.util.Map;

/**
 * Rewrites the default group's existing default page.
 */
public class DefaultLayoutItem extends LayoutItem<DefaultLayoutItem> {

	public DefaultLayoutItem(IBrandingTransaction branding, String name, Map<Locale, String> localizedNames, String friendlyURL, LayoutType layoutType) {
		// Always passes false for privateLayout and has no parent layout.
		super(branding, name, localizedNames, false, friendlyURL, layoutType);
		this.isDefault = true;
	}
}
