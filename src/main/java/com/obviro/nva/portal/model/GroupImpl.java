/*
 * Each getter reads straight through to the wrapped portal group, so the values reflect that
 * object and nothing is cached here.
 */
package com.obviro.nva.portal.model;

/**
 * Wraps a portal group.
 */
public class GroupImpl implements Group {

	private final com.liferay.portal.model.Group group;

	public GroupImpl(com.liferay.portal.model.Group group) {
		this.group = group;
	}

	@Override
	public long getGroupId() {
		return group.getGroupId();
	}

	@Override
	public long getCreatorUserId() {
		return group.getCreatorUserId();
	}
}
