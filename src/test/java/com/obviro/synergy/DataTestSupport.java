package com.obviro.synergy;

import com.obviro.synergy.persistence.Encryptor;
import com.obviro.synergy.util.LiferaySQLUtil;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.Host;

/**
 * Boots the stand-in host, sets the legacy cipher key as a portal property, runs the given SQL on
 * the portal's database and deploys the plug-in, whose startup runs the registry.
 */
public class DataTestSupport {

	/**
	 * 16 UTF-8 bytes make a 128-bit AES key.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

	/**
	 * The key property and the rows must both be in place before deploy, because the startup it
	 * triggers runs the registry.
	 */
	public static void start(String... sql) throws Exception {
		Host.boot();
		Host.setProperty(Encryptor.KEY_PROPERTY, Base64.getEncoder().encodeToString(KEY));
		exec(sql);
		Host.deploy();
	}

	public static void exec(String... sql) throws Exception {
		// All statements share one connection. The first that throws stops the rest, and both
		// resources are still closed.
		try (Connection c = LiferaySQLUtil.getConnection(); Statement s = c.createStatement()) {
			for (String q : sql) {
				s.execute(q);
			}
		}
	}

	/**
	 * This uses Encryptor's transformation and the same key, so inserted values read back as the
	 * plain text.
	 */
	public static String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance(Encryptor.TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}
}
