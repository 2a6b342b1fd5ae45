/*
 * Browser families for UserSignOnEvent.setBrowser, with OTHER for anything else.
 */
package com.obviro.redcell.interfaces.core.types;

public enum BrowserType {
	OTHER, CHROME, FIREFOX, IE, WEBKIT, MOZILLA, GECKO, OPERA
}
