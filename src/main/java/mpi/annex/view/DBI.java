package mpi.annex.view;

/**
 * The registered users' data in the users table of the workspace database.
 */
public class DBI implements DBInterface {
	public DBI() {
	}

	public void update(String userid, UserData ud) {
	}

	public void close() {
	}
}
