package com.obviro.nva;

/**
 * One listener registered with AdapterFactory under a listener type.
 */
public class AdapterListener {

	private final AdapterFactory.ListenerType type;
	private final Object listener;

	public AdapterListener(AdapterFactory.ListenerType type, Object listener) {
		this.type = type;
		this.listener = listener;
	}

	public AdapterFactory.ListenerType getType() {
		return type;
	}

	/**
	 * Returned exactly as registered; this class checks neither its type nor null.
	 */
	public Object getListener() {
		return listener;
	}
}
