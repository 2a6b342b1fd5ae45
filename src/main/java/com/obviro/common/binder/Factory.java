package com.obviro.common.binder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small static container. Bound types are served as their binding says; an unbound concrete
 * class is built just in time. Every built instance gets its @Inject fields filled, inherited ones
 * included.
 */
public class Factory {

	private static final Map<Class<?>, Binding<?>> BINDINGS = new ConcurrentHashMap<Class<?>, Binding<?>>();

	public static void loadModules(IModule... modules) {
		List<Binding<?>> eager = new ArrayList<Binding<?>>();
		for (IModule module : modules) {
			// Every module must extend AbstractModule. A later binding for the same type replaces
			// an earlier one, even across modules.
			for (Binding<?> binding : ((AbstractModule) module).load()) {
				BINDINGS.put(binding.type, binding);
				if (binding.eager) {
					eager.add(binding);
				}
			}
		}
		// Eager singletons are built only after every module of this call has loaded, so their
		// injected fields can use bindings from any of them.
		for (Binding<?> binding : eager) {
			binding.get();
		}
	}

	public static <T> T getInstance(Class<T> type) {
		Binding<?> binding = BINDINGS.get(type);
		// An unbound type is built just in time. It needs a no-argument constructor, so an unbound
		// interface ends in IllegalStateException.
		return type.cast(binding != null ? binding.get() : create(type));
	}

	static <T> T create(Class<? extends T> type) {
		try {
			Constructor<? extends T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			T instance = constructor.newInstance();
			// Walks up to Object so inherited @Inject fields are filled too; each field resolves
			// through getInstance.
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (field.isAnnotationPresent(Inject.class)) {
						field.setAccessible(true);
						field.set(instance, getInstance(field.getType()));
					}
				}
			}
			return instance;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot build " + type.getName(), e);
		}
	}
}
