/*
 * Supplies values for provider bindings: Factory builds the provider class, then calls get().
 */
package com.obviro.common.binder;

public interface IProvider<T> {

	T get();
}
