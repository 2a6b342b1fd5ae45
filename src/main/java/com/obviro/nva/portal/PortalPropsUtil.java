/*
 * Wraps Liferay's PropsUtil; the two-argument get returns the default only when the lookup yields
 * null.
 */
package com.obviro.nva.portal;

import com.liferay.portal.kernel.util.PropsUtil;

/**
 * Reads portal properties.
 */
public class PortalPropsUtil {

	public static String get(String key) {
		return PropsUtil.get(key);
	}

	public static String get(String key, String defaultValue) {
		String value = PropsUtil.get(key);
		return value == null ? defaultValue : value;
	}
}
