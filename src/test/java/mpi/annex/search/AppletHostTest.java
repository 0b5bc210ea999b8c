package mpi.annex.search;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import mpi.annex.TestDB;
import mpi.annex.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SearchApplet, from its archive, in the plug-in stand-in, against the search service (needs a
 * display: Xvfb).
 */
public class AppletHostTest {
	private static JApplet applet;

	@BeforeClass
	public static void setUp() throws Exception {
		TestDB.loadAndIngest();
		applet = (JApplet) AppletHost.start(TestServer.start(), new String[] { "MPI2#" });
	}

	@AfterClass
	public static void tearDown() {
		SwingUtilities.getWindowAncestor(applet).dispose();
	}

	/** The components of a type below c, depth first. */
	private static ArrayList all(Container c, Class type, ArrayList found) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (type.isInstance(child)) {
				found.add(child);
			}
			if (child instanceof Container) {
				all((Container) child, type, found);
			}
		}
		return found;
	}

	private static void find(final String pattern) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JTextField) all(applet, JTextField.class, new ArrayList()).get(0)).setText(pattern);
				ArrayList buttons = all(applet, AbstractButton.class, new ArrayList());
				for (int i = 0; i < buttons.size(); i++) {
					if ("Find".equals(((AbstractButton) buttons.get(i)).getText())) {
						((AbstractButton) buttons.get(i)).doClick();
					}
				}
			}
		});
	}

	@Test
	public void findShowsTheHitsOfAPattern() throws Exception {
		// the applet runs from its archive as the web application serves it
		assertEquals(TestServer.start() + "SearchApplet.jar", ((URLClassLoader) applet.getClass().getClassLoader()).getURLs()[0].toString());
		find("banana");
		// the hit column: a label holding just the matched text, one per hit (7 in the public samples)
		int shown = 0;
		for (int wait = 0; wait < 100 && shown < 7; wait++) {
			Thread.sleep(100);
			ArrayList labels = all(applet, JLabel.class, new ArrayList());
			shown = 0;
			for (int i = 0; i < labels.size(); i++) {
				if ("banana".equals(((JLabel) labels.get(i)).getText())) {
					shown++;
				}
			}
		}
		assertEquals(7, shown);
	}

	@Test
	public void savedHitsKeepTheirColumnsWhereAContextIsEmpty() throws Exception {
		find("banana");
		AbstractButton save = (AbstractButton) SearchApplicationMediatorTest.await(() -> SearchApplicationMediatorTest.find(applet,
			c -> c instanceof AbstractButton && c.isShowing() && c.getWidth() > 0 && "Save Hits".equals(((AbstractButton) c).getText())));
		SwingUtilities.invokeLater(save::doClick);
		JFileChooser chooser = (JFileChooser) SearchApplicationMediatorTest.inDialog(JFileChooser.class);
		File out = File.createTempFile("hits", ".csv");
		out.delete();
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(out);
			chooser.approveSelection();
		});
		JOptionPane pane = (JOptionPane) SearchApplicationMediatorTest.inDialog(JOptionPane.class);
		assertEquals("Ready saving hits", pane.getMessage());
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		// the save ends after its message, and till then the applet ignores Find
		Field saving = applet.getClass().getDeclaredField("savingHits");
		saving.setAccessible(true);
		SearchApplicationMediatorTest.await(() -> !saving.getBoolean(applet));
		List lines = Files.readAllLines(out.toPath());
		out.delete();
		assertEquals(5 + 7, lines.size());
		// twelve fields, as the header names them, on every line: an empty context is an empty field
		for (int i = 5; i < lines.size(); i++) {
			assertEquals(lines.get(i) + "", 12, ((String) lines.get(i)).split("(?<!\\\\),", -1).length);
		}
	}

	@Test
	public void findWithAnEmptyFieldShowsTheError() throws Exception {
		find("");
		assertEquals("Error: Empty Query String", ((JTextField) all(applet, JTextField.class, new ArrayList()).get(0)).getText());
	}
}
