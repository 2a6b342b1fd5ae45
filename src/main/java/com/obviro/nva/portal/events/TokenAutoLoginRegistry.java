package com.obviro.nva.portal.events;

import com.obviro.common.collections.ExpiringMap;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Issues tokens that sign their user in until they expire.
 */
public class TokenAutoLoginRegistry {

	static final long TOKEN_MINUTES = 5;

	/**
	 * Expiry counts from the put under the CREATED policy: a token issued at minute 0 is gone at
	 * minute 5.
	 */
	private static final Map<String, Long> tokens = ExpiringMap.builder().expiration(TOKEN_MINUTES, TimeUnit.MINUTES)
			.expirationPolicy(ExpiringMap.ExpirationPolicy.CREATED).build();

	public static String issueToken(long userId) {
		// A fresh random UUID on every call, so one user can hold several live tokens at once.
		String token = UUID.randomUUID().toString();
		tokens.put(token, userId);
		return token;
	}

	/**
	 * Null when the token is unknown or expired.
	 */
	public static Long getUserIdForToken(String token) {
		// A lookup does not remove the token; it stays usable until it expires.
		return tokens.get(token);
	}
}
