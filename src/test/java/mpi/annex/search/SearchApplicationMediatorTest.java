/*
 * Drives the search mediator from a test thread, putting every call that touches Swing or the
 * query on the event thread through onEdt and polling for results with await, since the searches
 * run on their own and report progress. All tests share the one mediator, its two panels and the
 * Host, so each test first calls load to set its own domain. search and hits wrap one pattern,
 * mode and constraint, wait until progress reaches 1, then read the hits. find and inDialog walk
 * live component trees to click buttons and answer the dialogs that saving or error reports open.
 */
package mpi.annex.search;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives HSQLDBQuery through the mediator from the Swing thread, as the panels do. Needs a display
 * (xvfb-run).
 */
public class SearchApplicationMediatorTest {

	/**
	 * Relative paths, so the tests must run from the project root for these files to be found.
	 */
	static final File SAMPLE = new File("src/test/resources/samples/sample.eaf");
	static final File BROKEN = new File("src/test/resources/samples/broken.eaf");

	/**
	 * Created before the class and deleted after it, so words.eaf and every copy made by the tests
	 * vanish together.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Host host = new Host();
	static SearchApplicationMediator mediator;
	static JPanel resultPanel, definitionPanel;
	// one tier "words" of participant Carl: w0 .. w11, annotation i from i to i+1 seconds
	static File words;

	/**
	 * getDomain hands out a fresh copy on each call, so a list the mediator already holds does not
	 * change when a test edits or replaces domain.
	 */
	static class Host implements SearchApplication {
		ArrayList domain = new ArrayList();
		String viewed;

		public Color getBackgroundColor() { return Color.white; }
		public ArrayList getDomain() { return new ArrayList(domain); }
		/**
		 * Records the call as one string, e.g. "/tmp/.../words.eaf words 1000 2000", which the
		 * double-click test compares whole.
		 */
		public void showInViewer(String file, String tier, long begin, long end) {
			viewed = file + " " + tier + " " + begin + " " + end;
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Builds 13 time slots t0..t12 at i*1000 ms and 12 annotations, annotation i spanning slot
		// i to slot i+1; w1 thus runs from 1000 to 2000 ms.
		StringBuilder eaf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ANNOTATION_DOCUMENT FORMAT=\"3.0\">"
			+ "<HEADER TIME_UNITS=\"milliseconds\"/><TIME_ORDER>");
		// Runs to 12 inclusive because 12 annotations need 13 boundaries.
		for (int i = 0; i <= 12; i++)
			eaf.append("<TIME_SLOT TIME_SLOT_ID=\"t" + i + "\" TIME_VALUE=\"" + i * 1000 + "\"/>");
		eaf.append("</TIME_ORDER><TIER LINGUISTIC_TYPE_REF=\"utterance\" PARTICIPANT=\"Carl\" TIER_ID=\"words\">");
		for (int i = 0; i < 12; i++)
			eaf.append("<ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a" + i + "\" TIME_SLOT_REF1=\"t" + i
				+ "\" TIME_SLOT_REF2=\"t" + (i + 1) + "\"><ANNOTATION_VALUE>w" + i + "</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>");
		eaf.append("</TIER><LINGUISTIC_TYPE LINGUISTIC_TYPE_ID=\"utterance\" TIME_ALIGNABLE=\"true\"/></ANNOTATION_DOCUMENT>");
		words = tmp.newFile("words.eaf");
		Files.writeString(words.toPath(), eaf);

		// The mediator is built on SAMPLE alone; each test then replaces the domain with load.
		host.domain.add(SAMPLE);
		mediator = new SearchApplicationMediator(host, host.getDomain());
		definitionPanel = mediator.getSearchDefinitionPanel();
		resultPanel = mediator.getSearchResultPanel();
		// the result panel calls queryStopped when a search ends, which needs the definition
		// panel's controls: they are built once the domain is read
		await(() -> find(definitionPanel, c -> c instanceof AbstractButton && "Find".equals(((AbstractButton) c).getText())));
	}

	/** As "Define New Domain" does: the host gives the domain and the query reads it. */
	static void load(File... files) throws Exception {
		host.domain = new ArrayList(Arrays.asList(files));
		// setDomain must run on the event thread and report true; the wait on progress follows
		// because reading the files continues after it returns.
		onEdt(() -> assertTrue(mediator.setDomain()));
		await(() -> mediator.getDomainInitializationProgress() >= 1);
		// problem files leave the domain just after the progress reaches 1
		Thread.sleep(200);
	}

	/** Searches with mode number mode of getSearchModes and gives the hits as "annotation:position+length ...". */
	static String search(String pattern, int mode, String constraint) throws Exception {
		ArrayList h = hits(pattern, mode, constraint);
		String s = "";
		for (int i = 0; i < h.size(); i++) {
			SearchHit hit = (SearchHit) h.get(i);
			s += " " + hit.annotation + ":" + hit.hitPositionInAnnotation + "+" + hit.hitLength;
		}
		// trim drops the leading space of the first hit; no hits gives "".
		return s.trim();
	}

	static ArrayList hits(String pattern, int mode, String constraint) throws Exception {
		ArrayList patterns = new ArrayList(Collections.singletonList(pattern));
		// mode is an index into getSearchModes, so the numbers in the tests follow that array's
		// order.
		ArrayList modes = new ArrayList(Collections.singletonList(mediator.getSearchModes()[mode]));
		ArrayList constraints = new ArrayList(Collections.singletonList(constraint));
		onEdt(() -> mediator.doQuery(patterns, modes, constraints));
		await(() -> mediator.getSearchStatistics().progress >= 1);
		ArrayList hits = new ArrayList();
		// getHits(0, 100) covers the largest hit count asked for here, 43.
		onEdt(() -> hits.addAll(mediator.getHits(0, 100)));
		return hits;
	}

	static void onEdt(Runnable r) throws Exception {
		// Must not be called from the event thread itself, where invokeAndWait throws; exceptions
		// inside r come back wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds; null and Boolean.FALSE mean not ready,
	 * any other value, a component or true, is returned, and an exception from c ends the wait at
	 * once.
	 */
	static <T> T await(Callable<T> c) throws Exception {
		for (int n = 0; n < 200; n++) {
			T t = c.call();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Depth first, testing each component before its children, and returns the first match or
	 * null.
	 */
	static Component find(Container c, Predicate<Component> p) {
		for (Component k : c.getComponents()) {
			if (p.test(k))
				return k;
			Component f = k instanceof Container ? find((Container) k, p) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	/** The component of that class in a dialog on screen. */
	static Component inDialog(Class type) throws Exception {
		// Looks only at showing JDialogs and retries through await until the file chooser or
		// message pane has appeared.
		return await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find(w, type::isInstance) != null)
					return find(w, type::isInstance);
			return null;
		});
	}

	@Test
	public void domainGivesTierNamesTypesAndParticipants() throws Exception {
		load(SAMPLE, words);
		ArrayList names = mediator.getTierNames(), types = mediator.getTierTypes(), who = mediator.getParticipants();
		// Sorted because the mediator's lists need not come in file or tier order.
		Collections.sort(names);
		Collections.sort(types);
		Collections.sort(who);
		assertEquals(Arrays.asList("note-A", "ortho-A", "ortho-B", "trans-A", "words"), names);
		assertEquals(Arrays.asList("note", "translation", "utterance"), types);
		assertEquals(Arrays.asList("Anna", "Bert", "Carl"), who);
		// Two files in the domain, SAMPLE and words.
		assertEquals(2, mediator.getDomainSize());
	}

	@Test
	public void newDomainLeavesOnlyTheNewControls() throws Exception {
		load(SAMPLE);
		Predicate<Component> findButton = c -> c instanceof AbstractButton && "Find".equals(((AbstractButton) c).getText());
		// The old button is kept so the wait below can tell it apart from the one built for the
		// new domain.
		Component old = find(definitionPanel, findButton);
		AbstractButton domain = (AbstractButton) find(definitionPanel,
			c -> c instanceof AbstractButton && "Define New Domain".equals(((AbstractButton) c).getText()));
		onEdt(domain::doClick);
		await(() -> find(definitionPanel, findButton.and(c -> c != old)));
		// the old Find button and query field would lie over the new ones and take the clicks
		assertNull(old.getParent());
	}

	@Test
	public void problemFileIsLeftOutAndReported() throws Exception {
		load(SAMPLE, BROKEN);
		// BROKEN cannot be read, so only SAMPLE counts.
		assertEquals(1, mediator.getDomainSize());
		// invokeLater, not onEdt, so the test thread does not wait on the call and can find and
		// answer the dialog it opens.
		SwingUtilities.invokeLater(mediator::checkForDomainErrors);
		JOptionPane pane = (JOptionPane) inDialog(JOptionPane.class);
		assertEquals(BROKEN.getAbsolutePath() + "\n", pane.getMessage());
		onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
		// The query still runs over the remaining file.
		assertEquals("yes:0+3", search("YES", 2, HSQLDBQuery.ALL_TIERS_LABEL));
	}

	@Test
	public void modes() throws Exception {
		load(SAMPLE);
		String all = HSQLDBQuery.ALL_TIERS_LABEL;
		// "AN" in "banana": b is at 0, so "an" starts at 1 and 3, each 2 long; mode 0 therefore
		// ignores case.
		assertEquals("banana:1+2 banana:3+2", search("AN", 0, all));
		assertEquals("hallo Welt:6+1", search("W", 1, all));
		assertEquals("", search("50%_", 0, all));
		assertEquals("yes:0+3", search("YES", 2, all));
		assertEquals("", search("YES", 3, all));
		// Mode 4 takes a regular expression: "l+" finds "ll" at 2 and "l" at 9 in "hello world".
		assertEquals("hello world:2+2 hello world:9+1 hallo Welt:2+2 hallo Welt:8+1", search("l+", 4, all));
		assertEquals("banana:0+6", search("E", 5, all));
		assertEquals("hello world:0+11 banana:0+6 greeting:0+8 yes:0+3", search("W", 6, all));
		assertEquals("banana:0+6 greeting:0+8 yes:0+3", search("^h", 9, all));
		SearchStatistics stats = mediator.getSearchStatistics();
		assertEquals(3, stats.nHits);
		// The statistics are those of the last search, mode 9: 3 hits among SAMPLE's 5
		// annotations.
		assertEquals(5, stats.nAnnotationsSearched);
		// a hit's number in its annotation counts within its file: two files have the same ann_ids
		File copy = tmp.newFile("copy.eaf");
		// REPLACE_EXISTING is needed because newFile has already created an empty file at that
		// path.
		Files.copy(SAMPLE.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		load(SAMPLE, copy);
		assertEquals("banana:1+2 banana:3+2 banana:1+2 banana:3+2", search("AN", 0, all));
	}

	@Test
	public void tierConstraints() throws Exception {
		load(SAMPLE);
		// A constraint is a label with the tier name, type or participant appended.
		assertEquals("hallo Welt:7+1", search("e", 0, HSQLDBQuery.TIER_NAME_LABEL + "trans-A"));
		assertEquals("greeting:2+1 greeting:3+1", search("e", 0, HSQLDBQuery.TIER_TYPE_LABEL + "note"));
		assertEquals("yes:1+1", search("e", 0, HSQLDBQuery.PARTICIPANT_LABEL + "Bert"));
	}

	@Test
	public void contextAndDoubleClickOnTheHit() throws Exception {
		load(words);
		// w0 is the only annotation before w1, so the left context has one entry and the right
		// three; positionInTier 2 for annotation index 1 shows counting from 1.
		SearchHit hit = (SearchHit) hits("w1", 3, HSQLDBQuery.ALL_TIERS_LABEL).get(0);
		assertEquals(Arrays.asList("w0"), hit.leftContext);
		assertEquals(Arrays.asList("w2", "w3", "w4"), hit.rightContext);
		assertEquals(2, hit.positionInTier);
		assertEquals(words.getAbsolutePath(), hit.transcriptionName);

		Component label = await(() -> find(resultPanel, c -> c instanceof JLabel && "w1".equals(((JLabel) c).getText())));
		// The seventh argument is the click count, 2, which makes this a double click.
		onEdt(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false)));
		// w1's slots give 1000 and 2000 ms.
		assertEquals(words.getAbsolutePath() + " words 1000 2000", host.viewed);
	}

	@Test
	public void savedFileHoldsEveryHit() throws Exception {
		load(words);
		assertEquals(12, hits("w", 0, HSQLDBQuery.ALL_TIERS_LABEL).size());
		AbstractButton save = (AbstractButton) await(() -> find(resultPanel,
			c -> c instanceof AbstractButton && c.isVisible() && "Save Hits".equals(((AbstractButton) c).getText())));
		// invokeLater because the click opens a file chooser that the test must fill in from this
		// thread.
		SwingUtilities.invokeLater(save::doClick);
		JFileChooser chooser = (JFileChooser) inDialog(JFileChooser.class);
		File out = new File(tmp.getRoot(), "hits.txt");
		onEdt(() -> {
			chooser.setSelectedFile(out);
			chooser.approveSelection();
		});
		JOptionPane pane = (JOptionPane) inDialog(JOptionPane.class);
		assertEquals("Ready saving hits", pane.getMessage());
		onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));

		List lines = Files.readAllLines(out.toPath());
		assertEquals("Search pattern:  w", lines.get(0));
		// Five header lines precede the twelve hit lines.
		assertEquals(5 + 12, lines.size());
		for (int i = 0; i < 12; i++)
			assertTrue(lines.get(5 + i) + "", ((String) lines.get(5 + i)).startsWith("w" + i + "\t0\t1\t1\t" + i * 1000 + "\t"));
		// w0 has no left context and w11 no right one: each line still has all twelve fields
		assertEquals(12, ((String) lines.get(5)).split("\t", -1).length);
		assertEquals(12, ((String) lines.get(16)).split("\t", -1).length);
	}

	@Test
	public void emptySubstringEndsWithAHitAtEachIndex() throws Exception {
		load(SAMPLE);
		// as the regular expression "" counts: at every index of the 5 annotations and at their ends
		assertEquals(43, hits("", 0, HSQLDBQuery.ALL_TIERS_LABEL).size());
		// The 43 is the sum of length plus one over the five annotations: 11 + 6 + 8 + 3 + 10 = 38
		// characters, plus 5 end positions.
		assertEquals(5, mediator.getSearchStatistics().nAnnotationsWithHit);
	}

	@Test
	public void newQueryThatDoesNotCompileLeavesTheRunningOneAsItWas() throws Exception {
		// Two hundred copies give the first query enough work that it is still running when the
		// second call fails.
		File[] copies = new File[200];
		for (int i = 0; i < copies.length; i++) {
			copies[i] = tmp.newFile("run" + i + ".eaf");
			Files.copy(SAMPLE.toPath(), copies[i].toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		load(copies);
		// The mode string is passed directly here, not looked up by index.
		ArrayList modes = new ArrayList(Collections.singletonList(HSQLDBQuery.REGEXP));
		ArrayList constraints = new ArrayList(Collections.singletonList(HSQLDBQuery.ALL_TIERS_LABEL));
		onEdt(() -> {
			mediator.doQuery(new ArrayList(Collections.singletonList("an")), modes, constraints);
			try {
				// "(" does not compile, so doQuery throws PatternSyntaxException on the event
				// thread, caught inside the runnable so the first query is left running.
				mediator.doQuery(new ArrayList(Collections.singletonList("(")), modes, constraints);
				fail("compiled (");
			} catch (java.util.regex.PatternSyntaxException e) {
			}
		});
		// Two "an" hits per copy means the total is 400 once the first query finishes.
		await(() -> mediator.getSearchStatistics().progress >= 1);
		// "an" twice in "banana" of each copy
		assertEquals(2 * copies.length, mediator.getSearchStatistics().nHits);
	}
}
