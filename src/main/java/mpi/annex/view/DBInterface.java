package mpi.annex.view;

/**
 * Storage of the registered users' data.
 */
public interface DBInterface {
	public void update(String userid, UserData ud);

	public void close();
}
