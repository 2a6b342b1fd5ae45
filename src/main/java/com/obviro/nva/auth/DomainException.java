/*
 * Checked exception declared by IAuthProvider's credential and domain write and lookup methods.
 */
package com.obviro.nva.auth;

public class DomainException extends Exception {

	private static final long serialVersionUID = 1L;

	public DomainException(String message) {
		super(message);
	}

	public DomainException(String message, Throwable cause) {
		super(message, cause);
	}
}
