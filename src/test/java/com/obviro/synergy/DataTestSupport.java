package com.obviro.synergy;

import com.obviro.netview.registry.Loader;
import com.obviro.nva.portal.events.DataModelShutdownInvoker;
import com.obviro.synergy.persistence.Encryptor;
import com.obviro.synergy.util.LiferaySQLUtil;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.hsqldb.jdbc.JDBCDataSource;

/**
 * Gives the data module a new in-memory database through InfrastructureUtil and the legacy cipher
 * key as a portal property (other properties still come from the Props set before), then runs
 * the data module's importer and the product's Loader.
 */
public class DataTestSupport {

	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

	public static void start(String database, String... sql) throws Exception {
		JDBCDataSource ds = new JDBCDataSource();
		ds.setUrl("jdbc:hsqldb:mem:" + database);
		ds.setUser("SA");
		new InfrastructureUtil().setDataSource(ds);
		final Props before = PropsUtil.getProps();
		PropsUtil.setProps((Props) Proxy.newProxyInstance(Props.class.getClassLoader(), new Class<?>[] { Props.class }, (proxy, m, args) -> {
			if (m.getName().equals("get") && Encryptor.KEY_PROPERTY.equals(args[0])) {
				return Base64.getEncoder().encodeToString(KEY);
			}
			return before != null ? m.invoke(before, args) : m.getReturnType() == boolean.class ? false : null;
		}));
		// Closes the factory of an earlier database, as the portal's shutdown does.
		new DataModelShutdownInvoker().portalDestroy();
		exec(sql);
		new DataModelImporter().register();
		new Loader().register();
	}

	public static void exec(String... sql) throws Exception {
		try (Connection c = LiferaySQLUtil.getConnection(); Statement s = c.createStatement()) {
			for (String q : sql) {
				s.execute(q);
			}
		}
	}

	public static String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance(Encryptor.TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}
}
