/*
 * A logging interface with only a debug level, which LogFactory.getLog implements.
 */
package com.obviro.nva.portal.log;

public interface Log {

	void debug(Object message);
}
