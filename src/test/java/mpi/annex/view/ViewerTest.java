/*
 * Exercises the viewer's servlets over HTTP against a test server that is started once for the
 * class, after the test database has been loaded and ingested. Every request goes through get. It
 * turns off redirect following, so a test can assert on a 302 and its Location, and it can add
 * Basic credentials. Each test gets a fresh cookie jar: a session made by signIn carries over to
 * that test's later unsigned requests, but not into other tests. Refusals are checked by redirect
 * target or status code, and viewer pages by the markup they contain.
 */
package mpi.annex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpi.annex.TestDB;
import mpi.annex.TestServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The viewer through its servlets in the test server: Loader, Initialize, the media servlets,
 * ShowTier and the data frames, the sign-in and the refusals, on the test corpus (MPI3#
 * sample.eaf, MPI9# only alice's).
 */
public class ViewerTest {
	private static String base;

	@BeforeClass
	public static void setUp() throws Exception {
		// Runs once for the class, so every test shares one database and one server; a test that
		// changes rows must clear its own first.
		TestDB.loadAndIngest();
		// Paths are appended straight to base, as in "runLoader?...", so base ends with the slash
		// of the web application's root.
		base = TestServer.start();
	}

	/** A new session (cookie jar) for each test. */
	@Before
	public void newSession() {
		// The default CookieHandler is JVM-wide and HttpURLConnection keeps session cookies in it.
		// Replacing it here ensures that a sign-in in one test does not leak into the next.
		CookieHandler.setDefault(new CookieManager());
	}

	@AfterClass
	public static void tearDown() {
		// Clears the JVM-wide handler so test classes that run later don't inherit this class's
		// cookie jar.
		CookieHandler.setDefault(null);
	}

	private static HttpURLConnection get(String path, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Without this the connection would follow a 302 and return the target page, and
		// redirect() could not read the Location.
		c.setInstanceFollowRedirects(false);
		if (user != null) { // the realm's passwords are the names
			// For example, user bob sends "Basic " followed by the Base64 of "bob:bob".
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
		}
		return c;
	}

	private static String page(String path) throws Exception {
		HttpURLConnection c = get(path, null);
		// The path is the assertion message, so a failing status names the request that failed.
		assertEquals(path, 200, c.getResponseCode());
		InputStream in = c.getInputStream();
		String s = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return s;
	}

	private static String redirect(String path, String user) throws Exception {
		HttpURLConnection c = get(path, user);
		assertEquals(path, 302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** Signs in through protected/auth.jsp as the search applet's link would, and back to the viewer. */
	private static void signIn(String user, String query) throws Exception {
		// The first request, without credentials, must be challenged with 401. The second, with
		// credentials, is sent back to runLoader with the same query, and the session cookie it
		// sets lets later unsigned requests count as signed in.
		assertEquals(401, get("protected/auth.jsp?" + query, null).getResponseCode());
		assertTrue(redirect("protected/auth.jsp?" + query, user).endsWith("/annex/runLoader?" + query));
	}

	@Test
	public void publicNodeOpensWithTierAndView() throws Exception {
		// %23 is the URL-encoded '#', so the node id is MPI3#.
		String p = page("runLoader?nodeid=MPI3%23&tier=trans-A&viewType=Timeline");
		assertTrue(p.contains("File: sample.eaf"));
		assertTrue(p.contains("<select name=\"tierlist0\""));
		assertTrue(p.contains("<option value=\"trans-A\" selected=\"selected\">trans-A</option>"));
		assertTrue(p.contains("<option value=\"timeline\" selected=\"selected\">timeline</option>"));
		// the master media (/data/media/sample.wav) is not there: no subtitle view, no player
		assertFalse(p.contains("subtitle"));
		assertTrue(p.contains("No media"));
		assertFalse(p.contains("syntaxtree"));
		assertFalse(p.contains("could not continue"));
		// the data frame, in the same session, shows the tier's annotations
		Matcher frame = Pattern.compile("id=\"dataFrame\" src=\"([^\"]*)\"").matcher(p);
		assertTrue(frame.find());
		assertTrue(page(frame.group(1).replace("&amp;", "&")).contains("<td>00:00:01.000</td><td>00:00:02.500</td><td>hallo Welt</td>"));
		// An unknown key is refused with a redirect to invalid.html, not an error page.
		assertTrue(redirect("runGenerateIFHTML?tier=trans-A&key=no-such-key", null).endsWith("/annex/invalid.html"));
	}

	@Test
	public void opensByHandleAndByFile() throws Exception {
		// sample.cha names no media: through MediaChooser
		assertTrue(page("runLoader?urid=1839/00-0000-0000-0000-0000-4").contains("File: sample.cha"));
		String file = new File("src/test/resources/samples/sample.eaf").getAbsolutePath();
		assertTrue(page("runLoader?file=" + file).contains("<option value=\"ortho-B\">ortho-B</option>"));
		assertTrue(page("runLoader?nodeid=MPI5%23&typfile=src/test/resources/samples/sample.typ").contains("File: sample.txt"));
	}

	@Test
	public void refusals() throws Exception {
		// Without a session, a restricted node sends the browser to sign in, with the query kept
		// for the way back.
		assertTrue(redirect("runLoader?nodeid=MPI9%23", null).endsWith("/annex/protected/auth.jsp?nodeid=MPI9%23"));
		signIn("bob", "nodeid=MPI9%23");
		// bob is now signed in, yet MPI9# is not his, so the same request is refused instead of
		// asking for a sign-in.
		assertTrue(redirect("runLoader?nodeid=MPI9%23", null).endsWith("/annex/no_access.jsp"));
		assertTrue(redirect("runLoader?urid=1839/00-nothing", null).endsWith("/annex/no_handle.html"));
		// A missing file is a server error (500), not a redirect to a refusal page.
		assertEquals(500, get("runLoader?file=src/test/resources/samples/no-such-file.eaf", null).getResponseCode());
		// by path only the files inside the setting fileFolder
		assertTrue(redirect("runLoader?file=sample/notes.txt", null).endsWith("/annex/no_access.jsp"));
		assertTrue(redirect("runLoader?nodeid=MPI5%23&typfile=sample/notes.txt", null).endsWith("/annex/no_access.jsp"));
	}

	/** A signed-in view records the user's data, and the transcription enters the workspace once. */
	@Test
	public void signedInViewIsRecorded() throws Exception {
		Connection con = TestDB.connect("annex");
		// Both statements run in one execute, so the user record and workspace count start from
		// nothing.
		con.createStatement().execute("DELETE FROM users WHERE id = 'alice'; DELETE FROM ws.annexws WHERE uid = 'alice'");
		signIn("alice", "nodeid=MPI9%23");
		assertTrue(page("runLoader?nodeid=MPI9%23").contains("user:&nbsp;alice"));
		// A second view of the same node; the count of 1 below shows it does not add the
		// transcription again.
		page("runLoader?nodeid=MPI9%23");
		ResultSet rs = con.createStatement().executeQuery("SELECT kv, lastaccess FROM users WHERE id = 'alice'");
		assertTrue(rs.next());
		// kv holds newline-terminated key=value lines; passing it as the message prints the whole
		// record on failure.
		assertTrue(rs.getString(1), rs.getString(1).contains("last_URID=1839/00-0000-0000-0000-0000-9\n"));
		assertTrue(rs.getString(1).contains("last_ip=127.0.0.1\n"));
		assertTrue(rs.getTimestamp(2) != null);
		rs = con.createStatement().executeQuery("SELECT count(*) FROM ws.annexws WHERE uid = 'alice' AND urid = '1839/00-0000-0000-0000-0000-9'");
		rs.next();
		assertEquals(1, rs.getInt(1));
		con.close();
	}

	@Test
	public void tigerSentencesBesideTheTranscription() throws Exception {
		// Set only for this test and cleared in finally: publicNodeOpensWithTierAndView asserts
		// that no syntaxtree option appears.
		System.setProperty("syntaxViewerURL", "http://127.0.0.1/syntax");
		try {
			String p = page("runLoader?nodeid=MPI3%23");
			assertTrue(p.contains("<option value=\"syntaxtree\">"));
			assertTrue(p.contains("tigerids[0] = \"s1\";") && p.contains("tigerids[1] = \"s2\";"));
			assertTrue(p.contains("<select name=\"tigerids\""));
		} finally {
			System.clearProperty("syntaxViewerURL");
		}
	}

	@Test
	public void demoOpensTheTranscriptionHoldingTheText() throws Exception {
		assertTrue(page("runLoader?demo=BANANA").contains("File: sample.eaf"));
		// Text found in no transcription ends in a 500 rather than a redirect.
		assertEquals(500, get("runLoader?demo=no-such-text-anywhere", null).getResponseCode());
	}
}
