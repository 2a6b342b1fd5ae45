package com.obviro.synergy.util;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Plain JDBC access beside UnitOfWork, which goes through JPA.
 */
public class LiferaySQLUtil {

	/**
	 * A connection of the portal's DataSource; the caller closes it.
	 */
	public static Connection getConnection() throws SQLException {
		return DataAccess.getConnection();
	}
}
