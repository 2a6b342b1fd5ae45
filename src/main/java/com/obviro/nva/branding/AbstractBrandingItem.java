package com.obviro.nva.branding;

/**
 * An item built by a branding transaction and materialised by its commit.
 */
public abstract class AbstractBrandingItem {

	/**
	 * The transaction that this item must be committed through.
	 */
	protected final IBrandingTransaction branding;

	protected AbstractBrandingItem(IBrandingTransaction branding) {
		this.branding = branding;
	}
}
