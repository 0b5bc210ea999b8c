package mpi.annex.view;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import mpi.annex.util.AnnexUtil;
import mpi.util.DBConnection;

import org.apache.log4j.Logger;

/**
 * The registered users' data in the users table of the workspace database: one row per user
 * with the user's key-values and the time of the last access.
 */
public class DBI implements DBInterface {
	private static Logger logger = Logger.getLogger("ANNEX.DBI");

	private static String sql_insert = "INSERT INTO users (id,kv) VALUES (?,?);";
	private static String sql_update = "UPDATE users SET kv=? where id=?";
	private static String sql_select = "SELECT * FROM users";
	private static String sql_tstamp = "UPDATE users SET lastaccess=NOW() where id=?";

	/** Opened by the first update, so that an instance that is never used holds nothing. */
	private Connection con;

	public DBI() {
	}

	public void update(String userid, UserData ud) {
		try {
			if (con == null) {
				con = new DBConnection(AnnexUtil.getWorkspaceDbURL(), AnnexUtil.getWorkspaceDbUser(),
						AnnexUtil.getWorkspaceDbPassword(), "").getConnection();
			}
			PreparedStatement select = con.prepareStatement(sql_select + " WHERE id=?");
			select.setString(1, userid);
			ResultSet rs = select.executeQuery();
			boolean known = rs.next();
			select.close();
			PreparedStatement stmt;
			if (known) {
				stmt = con.prepareStatement(sql_update);
				stmt.setString(1, ud.toString());
				stmt.setString(2, userid);
			} else {
				stmt = con.prepareStatement(sql_insert);
				stmt.setString(1, userid);
				stmt.setString(2, ud.toString());
			}
			stmt.executeUpdate();
			stmt.close();
			stmt = con.prepareStatement(sql_tstamp);
			stmt.setString(1, userid);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			logger.error("Could not store the data of " + userid + ": " + e);
		}
	}

	public void close() {
		try {
			if (con != null) {
				con.close();
				con = null;
			}
		} catch (Exception e) {
			logger.error("Error closing the users database: " + e);
		}
	}
}
