/*
 * getLog wraps the class's commons-logging log in an anonymous Log that forwards each debug call
 * to it.
 */
package com.obviro.nva.portal.log;

/**
 * Hands on to commons-logging.
 */
public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(clazz);
		return new Log() {
			@Override
			public void debug(Object message) {
				log.debug(message);
			}
		};
	}
}
