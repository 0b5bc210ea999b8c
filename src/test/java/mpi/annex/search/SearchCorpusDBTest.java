package mpi.annex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import mpi.annex.TestDB;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ingester over the test corpus, and SearchClient's changes to the tables it leaves.
 */
public class SearchCorpusDBTest {
	private static final String URL = "jdbc:postgresql://" + TestDB.HOST + "/annex";

	private static String printed;

	/** One ingest for all: the tests below leave the counts and links as the ingester wrote them. */
	@BeforeClass
	public static void ingest() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			TestDB.loadAndIngest();
		} finally {
			System.setOut(out);
		}
		printed = bytes.toString("UTF-8");
	}

	/** One value per row, rows joined with spaces. */
	private static String rows(String sql) throws Exception {
		Connection con = TestDB.connect("annex");
		ResultSet rs = con.createStatement().executeQuery(sql);
		StringBuilder sb = new StringBuilder();
		while (rs.next()) {
			sb.append(sb.length() > 0 ? " " : "").append(rs.getString(1));
		}
		con.close();
		return sb.toString();
	}

	private static final String PER_TYPE = "SELECT t.transcription_type || ':' || count(DISTINCT t.tier_id) || ':' || count(a.ann_id) "
			+ "FROM search.tiers t LEFT JOIN search.annotations a ON a.ann_tier_id = t.tier_id GROUP BY t.transcription_type ORDER BY t.transcription_type";
	// The next free ids are one past the highest in use, as each add continues from them.
	private static final String COUNTERS = "SELECT (p.tier_id = (SELECT max(tier_id) + 1 FROM search.tiers) "
			+ "AND p.ann_id = (SELECT max(ann_id) + 1 FROM search.annotations)) FROM search.prog_data p WHERE label = 'indices'";

	@Test
	public void ingesterIndexesEveryTypeAndPrintsItsStatistics() throws Exception {
		// type:tiers:annotations; the text types have one tier per file (plain text: plain.txt and private.txt)
		assertEquals("0:4:5 1:5:6 2:4:7 3:2:5 4:1:3 5:1:2", rows(PER_TYPE));
		assertEquals("t", rows(COUNTERS));
		assertTrue(printed, printed.contains(
				"Statistics for EAF files:\n\n#files: 1    existing: 1   ingested: 1\n"
				+ "#permission denied: 0    empty: 0    not parsable: 0    database problem:     0\n#tiers: 4    #annotations: 5"));
		// Parent tiers and referenced annotations keep their links under the new ids.
		assertEquals("ortho-A", rows("SELECT p.tier_name FROM search.tiers t JOIN search.tiers p ON p.tier_id = t.ref_tier_id "
				+ "WHERE t.tier_name = 'trans-A'"));
		assertEquals("hallo Welt|hello world|1000|2500|false", rows("SELECT a.annotation || '|' || r.annotation || '|' || "
				+ "a.begin_time || '|' || a.end_time || '|' || a.aligned FROM search.annotations a "
				+ "JOIN search.annotations r ON r.ann_id = a.ref_ann_id WHERE a.annotation = 'hallo Welt'"));
	}

	@Test
	public void clientRemovesAddsAndUpdatesANodeOnTheLiveTables() throws Exception {
		String chatTiers = "SELECT tier_name FROM search.tiers WHERE node_id = 'MPI4#' ORDER BY tier_id";
		String before = rows(chatTiers);
		String all = rows(PER_TYPE);
		SearchClient client = new SearchClient(URL, "webuser", "webuser");
		try {
			client.remove("MPI4#");
			assertEquals("", rows(chatTiers));
			assertEquals("", rows("SELECT ann_id FROM search.annotations WHERE ann_tier_id NOT IN (SELECT tier_id FROM search.tiers)"));
			// Reads after a remove must not stay in an open transaction: it would block the ingester's table swap.
			ResultSet rs = client.executeSQLQuery("SELECT count(*) FROM search.tiers");
			assertTrue(rs.getStatement().getConnection().getAutoCommit());

			client.add("MPI4#");
			assertEquals(before, rows(chatTiers));
			assertEquals(all, rows(PER_TYPE));
			assertEquals("t", rows(COUNTERS));

			String eafIds = "SELECT min(tier_id) FROM search.tiers WHERE node_id = 'MPI3#'";
			String oldIds = rows(eafIds);
			client.update("MPI3#");
			assertEquals(all, rows(PER_TYPE));
			assertTrue(Integer.parseInt(rows(eafIds)) > Integer.parseInt(oldIds));
			assertEquals("t", rows(COUNTERS));
		} finally {
			client.close();
		}
	}

	@Test
	public void addingANodeWhoseFileIsMissingThrows() throws Exception {
		// A root of its own, so the ingester's walk from the archive root never meets it.
		Connection cs = TestDB.connect("corpusstructure");
		Statement st = cs.createStatement();
		st.executeUpdate("INSERT INTO cs.nodes VALUES ('MPI99#', 'gone.eaf', 8, 'text/x-eaf+xml', 'src/test/resources/samples/gone.eaf', NULL)");
		SearchClient client = new SearchClient(URL, "webuser", "webuser");
		String all = rows(PER_TYPE);
		try {
			client.add("MPI99#");
			fail("added a node without a file");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("File does not exist for nodeID: MPI99#"));
		} finally {
			client.close();
			st.executeUpdate("DELETE FROM cs.nodes WHERE id = 'MPI99#'");
			cs.close();
		}
		assertEquals(all, rows(PER_TYPE));
	}
}
