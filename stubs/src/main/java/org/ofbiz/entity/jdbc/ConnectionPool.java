/*
 * Stand-in for the OFBiz datasource (host framework): PostgreSQL connections to database ofbiz1 as
 * dbuser on localhost:5432, overridable by the system properties ofbiz.db, ofbiz.db.host,
 * ofbiz.db.port, ofbiz.db.user and ofbiz.db.password.
 */
package org.ofbiz.entity.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectionPool {

	private final ConcurrentLinkedQueue<Connection> idle = new ConcurrentLinkedQueue<Connection>();

	public static String getUrl() {
		return "jdbc:postgresql://" + System.getProperty("ofbiz.db.host", "localhost") + ":" + System.getProperty("ofbiz.db.port", "5432") + "/"
				+ System.getProperty("ofbiz.db", "ofbiz1");
	}

	public Connection borrow() throws SQLException {
		Connection con;
		while ((con = idle.poll()) != null) {
			if (!con.isClosed()) {
				return con;
			}
		}
		return DriverManager.getConnection(getUrl(), System.getProperty("ofbiz.db.user", "dbuser"), System.getProperty("ofbiz.db.password", ""));
	}

	public void release(Connection con) {
		try {
			if (!con.isClosed() && con.getAutoCommit()) {
				idle.offer(con);
			} else {
				con.close();
			}
		} catch (SQLException e) {
			// dropped
		}
	}
}
