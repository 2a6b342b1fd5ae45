/*
 * Base class for binding modules: subclasses declare bindings in configure() through bind(), and
 * each load() clears the list, reruns configure and returns that same list.
 */
package com.obviro.common.binder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractModule implements IModule {

	private final List<Binding<?>> bindings = new ArrayList<Binding<?>>();

	protected abstract void configure();

	protected <T> Binding<T> bind(Class<T> type) {
		Binding<T> binding = new Binding<T>(type);
		bindings.add(binding);
		return binding;
	}

	List<Binding<?>> load() {
		bindings.clear();
		configure();
		return bindings;
	}
}
