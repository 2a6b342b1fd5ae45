package com.obviro.common.binder;

/**
 * One binding of a type: to an implementation or a provider, unscoped (a new instance per
 * lookup), singleton, or eager singleton (built when its module loads).
 */
public class Binding<T> {

	final Class<T> type;
	private Class<? extends T> impl;
	private Class<? extends IProvider<? extends T>> provider;
	private boolean singleton;
	boolean eager;
	private T instance;

	Binding(Class<T> type) {
		this.type = type;
	}

	public Binding<T> to(Class<? extends T> impl) {
		this.impl = impl;
		return this;
	}

	public Binding<T> toProvider(Class<? extends IProvider<? extends T>> provider) {
		this.provider = provider;
		return this;
	}

	public Binding<T> asSingleton() {
		singleton = true;
		return this;
	}

	public Binding<T> asEagerSingleton() {
		eager = true;
		return asSingleton();
	}

	/**
	 * Synchronized so two concurrent first lookups of a singleton build only one instance.
	 */
	synchronized T get() {
		if (instance != null) {
			return instance;
		}
		// A provider wins over an implementation class; with neither, the bound type itself is
		// built.
		T value = provider != null ? Factory.create(provider).get() : Factory.create(impl != null ? impl : type);
		// Unscoped bindings never keep the value, so every lookup builds a new one.
		if (singleton) {
			instance = value;
		}
		return value;
	}
}
