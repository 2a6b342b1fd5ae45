/*
 * Supplies Branding objects: only get(brandingId) builds one, as a new BrandingImpl for that id,
 * while get() returns null.
 */
package com.obviro.nva.branding;

import com.obviro.common.binder.IProvider;

public class BrandingProvider implements IProvider<Branding> {

	@Override
	public Branding get() {
		return null;
	}

	public Branding get(String brandingId) {
		return new BrandingImpl(brandingId);
	}
	
}
