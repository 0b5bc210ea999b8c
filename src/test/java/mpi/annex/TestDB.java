package mpi.annex;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import mpi.annex.search.SearchCorpusDB;

/**
 * The throwaway PostgreSQL that scripts/test.sh starts (port 55432, databases annex and
 * corpusstructure), the test corpus in it, and its index written by the ingester.
 */
public class TestDB {
	public static final String HOST = "127.0.0.1:55432";

	public static Connection connect(String database) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://" + HOST + "/" + database, "webuser", "webuser");
	}

	/** Registers src/test/resources/samples as the corpus, then indexes it as the ingester does. */
	public static void loadAndIngest() throws Exception {
		Connection con = connect("corpusstructure");
		con.createStatement().execute(new String(Files.readAllBytes(Paths.get("src/test/resources/corpus.sql")), "UTF-8"));
		con.close();
		SearchCorpusDB.main(new String[] { HOST, "webuser", "webuser", HOST, "webuser", "webuser" });
	}
}
