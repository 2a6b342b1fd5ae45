/*
 * A checked failure that carries only a message, declared by SocialService.shareAsset.
 */
package com.obviro.nva.social;

public class SocialException extends Exception {

	private static final long serialVersionUID = 1L;

	public SocialException(String message) {
		super(message);
	}
}
