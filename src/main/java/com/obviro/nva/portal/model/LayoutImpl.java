/*
 * Every getter delegates to the layout wrapped at that moment, so after setWrapper the same
 * LayoutImpl reports the new object's values.
 */
package com.obviro.nva.portal.model;

/**
 * Wraps a portal layout; the wrapped layout is replaced after each update.
 */
public class LayoutImpl implements Layout {

	private com.liferay.portal.model.Layout wrapper;

	public LayoutImpl(com.liferay.portal.model.Layout layout) {
		this.wrapper = layout;
	}

	public com.liferay.portal.model.Layout getWrapper() {
		return wrapper;
	}

	/**
	 * Swapping the layout here lets anything holding this LayoutImpl see the updated layout
	 * without being handed a new object.
	 */
	public void setWrapper(com.liferay.portal.model.Layout layout) {
		this.wrapper = layout;
	}

	@Override
	public long getPlid() {
		return wrapper.getPlid();
	}

	@Override
	public long getLayoutId() {
		return wrapper.getLayoutId();
	}

	@Override
	public String getFriendlyURL() {
		return wrapper.getFriendlyURL();
	}
}
