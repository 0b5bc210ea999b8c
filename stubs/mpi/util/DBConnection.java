/*
 * Stand-in for the archive's mpi.util.DBConnection (outside code that can't be had here): it opens
 * the JDBC connection it is given, with the driver that DriverManager finds for the URL.
 */
package mpi.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBConnection {
	private Connection connection;

	/** The fourth argument is not used by its callers' code here; they pass "". */
	public DBConnection(String url, String user, String password, String unused) throws SQLException {
		connection = DriverManager.getConnection(url, user, password);
	}

	public Connection getConnection() {
		return connection;
	}
}
