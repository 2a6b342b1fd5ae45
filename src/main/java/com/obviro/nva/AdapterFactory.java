package com.obviro.nva;

import com.obviro.common.binder.Factory;
import com.obviro.nva.auth.IAuthProvider;
import com.obviro.nva.portal.PortalProps;
import com.obviro.nva.portal.PortalService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Locates the adapter's services and keeps the listeners other modules register.
 */
public class AdapterFactory {

	public enum ListenerType {
		ROLE_CHANGE, USER_LOGIN_FAIL
	}

	/**
	 * A type has an entry only once a listener has registered for it.
	 */
	static final Map<ListenerType, List<AdapterListener>> listeners = new ConcurrentHashMap<ListenerType, List<AdapterListener>>();

	/**
	 * Synchronized so two first registrations for one type cannot each create a list and lose a
	 * listener.
	 */
	public static synchronized void addListener(ListenerType type, Object listener) {
		List<AdapterListener> list = listeners.get(type);
		if (list == null) {
			// Copy-on-write, so readers can iterate while other listeners register.
			list = new CopyOnWriteArrayList<AdapterListener>();
			listeners.put(type, list);
		}
		// Registering the same listener twice adds two entries.
		list.add(new AdapterListener(type, listener));
	}

	/**
	 * An interface resolves only through a Factory binding; without one this throws
	 * IllegalStateException.
	 */
	public static PortalService getPortal() {
		return Factory.getInstance(PortalService.class);
	}

	public static IAuthProvider getAuthProvider() {
		return Factory.getInstance(IAuthProvider.class);
	}

	public static PortalProps.IPortalProps getProperties() {
		return PortalProps.getInstance();
	}
}
