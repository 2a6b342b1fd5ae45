package com.obviro.synergy.persistence;

import com.liferay.portal.kernel.util.PropsUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reverses the legacy password encryption: Base64 of AES/ECB/PKCS5Padding (what the JCE gives for
 * "AES") under the Base64-encoded key in the portal property synergy.encryptor.key.
 */
public class Encryptor {

	public static final String KEY_PROPERTY = "synergy.encryptor.key";
	public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private static final Log LOG = LogFactory.getLog(Encryptor.class);

	/**
	 * A value that is no ciphertext under the key, such as a plain password ending in "==", is
	 * returned as it is; a missing or unusable key fails.
	 */
	public static String decrypt(String value) {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance(TRANSFORMATION);
			// A missing property fails in trim, bad Base64 fails in the decoder, and a key length
			// AES rejects fails in init. All of these end in the IllegalStateException below.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(PropsUtil.get(KEY_PROPERTY).trim()), "AES"));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new IllegalStateException("Portal property " + KEY_PROPERTY + " must hold a Base64 AES key", e);
		}
		// Kept apart from the key setup, so a value that does not decrypt counts as a plain
		// password rather than a key failure.
		try {
			// The MIME decoder skips the line breaks that old Base64 encoders inserted.
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// Only the exception message is logged, not the value.
			LOG.warn("Password is not legacy ciphertext, kept as it is: " + e.getMessage());
			return value;
		}
	}
}
