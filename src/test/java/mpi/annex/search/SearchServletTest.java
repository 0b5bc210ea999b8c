package mpi.annex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpi.annex.TestDB;
import mpi.annex.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search service's protocol over HTTP, as the applet speaks it: the search page puts the
 * domain in the session, and the servlet is reached by the session id in its URL.
 */
public class SearchServletTest {
	private static String base;

	@BeforeClass
	public static void setUp() throws Exception {
		TestDB.loadAndIngest();
		base = TestServer.start();
	}

	/** Opens search.jsp for the node ids; returns {session id, domain id} from its applet tag. */
	static String[] openSearchPage(String query) throws Exception {
		String page = new String(read((HttpURLConnection) new URL(base + "search.jsp?" + query).openConnection()), "UTF-8");
		Matcher m = Pattern.compile("name=\"sessionId\" value=\"([^\"]+)\">\\s*<param name=\"domainId\" value=\"(\\d+)\"").matcher(page);
		assertTrue(page, m.find());
		return new String[] { m.group(1), m.group(2) };
	}

	private static byte[] read(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** Sends the lines to the servlet; the reply's lines, or the HTTP status when it failed. */
	static ArrayList call(String[] page, String... lines) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "searchServlet;jsessionid=" + page[0]).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write((page[1] + "\n" + String.join("\n", lines) + "\n").getBytes("UTF-8"));
		if (c.getResponseCode() != 200) {
			return new ArrayList(Arrays.asList(new String[] { "HTTP " + c.getResponseCode() }));
		}
		String reply = new String(read(c), "UTF-8");
		return new ArrayList(reply.isEmpty() ? Arrays.asList(new String[0]) : Arrays.asList(reply.split("\r?\n")));
	}

	/** Sets the domain, pattern and mode, runs the search to its end; the statistics lines. */
	static ArrayList search(String[] page, String flags, String types, String names, String pattern, String mode) throws Exception {
		assertEquals("true", call(page, ("setDomainCMD\n" + flags + "\n" + types + "\n" + names).split("\n")).get(0));
		call(page, "setPatternCMD", pattern, mode);
		call(page, "executeCMD");
		ArrayList stats;
		do {
			Thread.sleep(20);
			stats = call(page, "getStatisticsCMD");
		} while (!stats.get(4).equals("1.0"));
		return stats;
	}

	private static final String ALL = "true\ntrue\ntrue\ntrue\ntrue\ntrue", EAF = "true\nfalse\nfalse\nfalse\nfalse\nfalse";

	/** The counted blocks of lines from index i on. */
	private static ArrayList blocks(ArrayList lines, int i) {
		ArrayList blocks = new ArrayList();
		while (i < lines.size()) {
			int n = Integer.parseInt((String) lines.get(i));
			ArrayList block = new ArrayList(lines.subList(i + 1, i + 1 + n));
			block.sort(null);
			blocks.add(block);
			i += 1 + n;
		}
		return blocks;
	}

	@Test
	public void initReportsThePublicDomainItsTiersAndTheModes() throws Exception {
		ArrayList r = call(openSearchPage("nodeid=MPI2%23"), "initCMD");
		assertEquals("Samples", r.get(0));
		// EAF, CHAT, Shoebox, plain text, XML, HTML; an anonymous user's domain is every public node below
		assertEquals(Arrays.asList("1", "1", "1", "1", "1", "1"), r.subList(1, 7));
		ArrayList blocks = blocks(r, 7);
		assertEquals(13, blocks.size());
		assertEquals(Arrays.asList("note-A", "ortho-A", "ortho-B", "trans-A"), blocks.get(0));
		assertEquals(Arrays.asList("note", "translation", "utterance"), blocks.get(1));
		assertEquals(Arrays.asList("plain.txt"), blocks.get(6));
		assertEquals(Arrays.asList("sample.xml"), blocks.get(8));
		ArrayList modes = new ArrayList(Arrays.asList(HSQLDBQuery.searchModes));
		modes.sort(null);
		assertEquals(modes, blocks.get(12));
		// nor alice's file when it is the top node itself
		assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0"), call(openSearchPage("nodeid=MPI9%23"), "initCMD").subList(1, 7));
	}

	@Test
	public void setDomainFiltersByTierTypeThenByTierName() throws Exception {
		String[] page = openSearchPage("nodeid=MPI2%23");
		call(page, "initCMD");
		// "l" three times in "hello world" of ortho-A; "banana" and ortho-B's "yes" have none; all 5
		// annotations of the transcription count as searched, as HSQLDBQuery counts them
		assertEquals(Arrays.asList("4", "3", "1", "5", "1.0"),
				search(page, EAF, "1\nutterance", "0", "l", HSQLDBQuery.SUBSTRING_CASE_INSENS));
		// "hallo Welt" is trans-A's one annotation, in all six types
		assertEquals(Arrays.asList("4", "1", "1", "26", "1.0"),
				search(page, ALL, "0", "1\ntrans-A", "welt", HSQLDBQuery.SUBSTRING_CASE_INSENS));
	}

	@Test
	public void eachFamilyOfModes() throws Exception {
		String[] page = openSearchPage("nodeid=MPI2%23");
		call(page, "initCMD");
		// hits, annotations with a hit; 26 public annotations searched
		String[][] cases = {
				{ HSQLDBQuery.SUBSTRING_CASE_SENS, "Sample", "1", "1" },
				{ HSQLDBQuery.SUBSTRING_CASE_INSENS, "sample", "2", "2" },
				{ HSQLDBQuery.EXACT_CASE_INSENS, "HELLO WORLD", "5", "5" },
				{ HSQLDBQuery.EXACT_CASE_SENS, "HELLO WORLD", "0", "0" },
				// java.util.regex: \b is a word boundary, and "na" is found twice in "banana"
				{ HSQLDBQuery.REGEXP, "\\bban(an)?", "7", "7" },
				{ HSQLDBQuery.REGEXP, "na", "14", "7" },
				{ HSQLDBQuery.NOT_SUBSTRING_CASE_INSENS, "A", "13", "13" },
				{ HSQLDBQuery.NOT_EXACT_CASE_SENS, "hello world", "21", "21" },
				{ HSQLDBQuery.NOT_REGEXP, "[aeiou]", "2", "2" } };
		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][0] + " " + cases[i][1], Arrays.asList("4", cases[i][2], cases[i][3], "26", "1.0"),
					search(page, ALL, "0", "0", cases[i][1], cases[i][0]));
		}
	}

	@Test
	public void getHitsGivesEachHitWithItsContext() throws Exception {
		String[] page = openSearchPage("nodeid=MPI2%23");
		call(page, "initCMD");
		search(page, ALL, "1\ntext", "0", "n", HSQLDBQuery.SUBSTRING_CASE_SENS);
		// in plain.txt: hello world / banana split / last line; hits 1 and 2 of the five
		assertEquals(Arrays.asList("2",
				"12", "banana split", "false", "0", "0", "1", "2", "4", "2", "plain.txt", "text", "MPI6#", "src/test/resources/samples/plain.txt",
				"1", "hello world", "1", "last line",
				"12", "last line", "false", "0", "0", "1", "1", "7", "3", "plain.txt", "text", "MPI6#", "src/test/resources/samples/plain.txt",
				"2", "banana split", "hello world", "0"),
				call(page, "getHitsCMD", "1", "3"));
	}

	@Test
	public void cancelStopsTheSearchBetweenNodes() throws Exception {
		// the same top node 300 times: a domain of 1800 transcriptions
		String[] page = openSearchPage("nodeid=MPI2%23" + "&nodeid=MPI2%23".repeat(299));
		call(page, "initCMD");
		call(page, "setPatternCMD", "a", HSQLDBQuery.SUBSTRING_CASE_INSENS);
		call(page, "executeCMD");
		assertEquals(Arrays.asList("0"), call(page, "cancelCMD"));
		ArrayList stats = call(page, "getStatisticsCMD");
		assertTrue(stats.toString(), Float.parseFloat((String) stats.get(4)) < 1);
		Thread.sleep(300);
		assertEquals(stats, call(page, "getStatisticsCMD"));
	}

	@Test
	public void errorPaths() throws Exception {
		assertEquals(400, ((HttpURLConnection) new URL(base + "search.jsp").openConnection()).getResponseCode());
		String[] page = openSearchPage("nodeid=MPI2%23");
		// before initCMD there is no query for the applet id
		assertEquals(Arrays.asList("HTTP 500"), call(page, "getStatisticsCMD"));
		// no top nodes under that domain id: an error, not a reply cut short; an unknown command: an empty reply
		assertEquals(Arrays.asList("HTTP 500"), call(new String[] { page[0], "99" }, "initCMD"));
		assertEquals(new ArrayList(), call(page, "findCMD"));
		call(page, "initCMD");
		assertEquals(Arrays.asList("HTTP 500"), call(page, "getHitsCMD", "first", "10"));
	}
}
