package com.obviro.redcell.interfaces.core.types;

import java.util.Locale;

/**
 * The client's operating system, read from its user agent.
 */
public enum OSType {
	WINDOWS("windows"), MAC("mac os"), LINUX("linux"), OTHER(null);

	private final String token;

	private OSType(String token) {
		this.token = token;
	}

	/**
	 * OTHER for an unknown, blank or null user agent.
	 */
	public static OSType resolve(String userAgent) {
		if (userAgent != null) {
			// Locale.ENGLISH keeps the lowercasing the same under every default locale, Turkish
			// included.
			String agent = userAgent.toLowerCase(Locale.ENGLISH);
			for (OSType type : values()) {
				// First match in declaration order wins: "Mac OS X" lowercases to "mac os x" and
				// gives MAC. OTHER has no token and never matches.
				if (type.token != null && agent.contains(type.token)) {
					return type;
				}
			}
		}
		return OTHER;
	}
}
