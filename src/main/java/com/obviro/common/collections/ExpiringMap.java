/*
 * Adapts the net.jodah expiringmap library to a Guava ForwardingConcurrentMap, so callers hold an
 * ordinary ConcurrentMap whose entries drop out after a set time. The Builder passes the
 * expiration time and policy to the library's own builder, and build() wraps the map that builder
 * returns. Only containsKey is overridden; every other operation forwards to the wrapped map.
 */
package com.obviro.common.collections;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import com.google.common.collect.ForwardingConcurrentMap;

/**
 * A thread-safe map whose entries expire, handing on to net.jodah.expiringmap.
 */
public class ExpiringMap<K, V> extends ForwardingConcurrentMap<K, V> {

	public enum ExpirationPolicy {
		ACCESSED, CREATED
	}

	private final net.jodah.expiringmap.ExpiringMap<K, V> map;

	private ExpiringMap(net.jodah.expiringmap.ExpiringMap<K, V> map) {
		this.map = map;
	}

	@Override
	protected ConcurrentMap<K, V> delegate() {
		return map;
	}

	/**
	 * Unlike the delegate's, this counts as an access under the ACCESSED policy.
	 */
	@Override
	public boolean containsKey(Object key) {
		// The library's containsKey is consulted only when get returns null.
		return map.get(key) != null || map.containsKey(key);
	}

	public static Builder<Object, Object> builder() {
		return new Builder<Object, Object>();
	}

	public static class Builder<K, V> {

		private final net.jodah.expiringmap.ExpiringMap.Builder<Object, Object> builder = net.jodah.expiringmap.ExpiringMap.builder();

		public Builder<K, V> expiration(long duration, TimeUnit unit) {
			builder.expiration(duration, unit);
			return this;
		}

		public Builder<K, V> expirationPolicy(ExpirationPolicy policy) {
			// Translated by constant name, so each constant here needs a library constant of the
			// same name, or valueOf throws.
			builder.expirationPolicy(net.jodah.expiringmap.ExpirationPolicy.valueOf(policy.name()));
			return this;
		}

		public <K1 extends K, V1 extends V> ExpiringMap<K1, V1> build() {
			return new ExpiringMap<K1, V1>(builder.<K1, V1> build());
		}
	}
}
