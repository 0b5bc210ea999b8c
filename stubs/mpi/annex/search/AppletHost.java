/*
 * Stand-in for a web browser's applet plug-in (outside code: a host that these machines lack and no
 * registry serves). It does the plug-in's part for the search applet and no more: it loads the
 * search page for the node ids it is given, reads the applet tag's attributes and parameters,
 * hands the applet an AppletStub and an AppletContext (document base the page's URL, code base
 * the tag's codebase on that URL: the web application's root), sizes it as the tag does, and
 * calls init() and start() in a window. As the plug-in does, it loads the tag's code class from the
 * tag's archive on the code base, over HTTP, through a class loader whose parent (the platform's)
 * holds none of the project's classes. showDocument prints the URL it is asked to open.
 *
 *   java -cp target/classes mpi.annex.search.AppletHost http://localhost:8080/annex/ 'MPI2#'
 */
package mpi.annex.search;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: AppletHost <web application root, e.g. http://localhost:8080/annex/> <node id>...");
			System.exit(1);
		}
		String[] nodeIds = new String[args.length - 1];
		System.arraycopy(args, 1, nodeIds, 0, nodeIds.length);
		Applet applet = start(args[0], nodeIds);
		((JFrame) javax.swing.SwingUtilities.getWindowAncestor(applet)).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/** Opens the search page for the nodes and runs its applet in a window; returns the applet. */
	public static Applet start(String webAppRoot, String[] nodeIds) throws Exception {
		String query = "";
		for (int i = 0; i < nodeIds.length; i++) {
			query += (i == 0 ? "" : "&") + "nodeid=" + URLEncoder.encode(nodeIds[i], "UTF-8");
		}
		final URL page = new URL(new URL(webAppRoot.endsWith("/") ? webAppRoot : webAppRoot + "/"), "search.jsp?" + query);
		InputStream in = page.openStream();
		String html = new String(in.readAllBytes(), "UTF-8");
		in.close();

		Matcher tag = Pattern.compile("<applet([^>]*)>(.*?)</applet>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
		if (!tag.find()) {
			throw new Exception("No applet tag in " + page);
		}
		HashMap attributes = attributes(tag.group(1));
		// Parameter names are not case sensitive in a browser.
		final HashMap parameters = new HashMap();
		Matcher param = Pattern.compile("<param([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
		while (param.find()) {
			HashMap p = attributes(param.group(1));
			parameters.put(((String) p.get("name")).toLowerCase(), p.get("value"));
		}
		final URL codeBase = new URL(page, attributes.containsKey("codebase") ? (String) attributes.get("codebase") : ".");
		String code = ((String) attributes.get("code")).replaceAll("\\.class$", "");
		URL archive = new URL(codeBase, (String) attributes.get("archive"));
		ClassLoader loader = new URLClassLoader(new URL[] { archive }, ClassLoader.getPlatformClassLoader());
		final Applet applet = (Applet) loader.loadClass(code).getDeclaredConstructor().newInstance();

		final AppletContext context = new AppletContext() {
			public void showDocument(URL url) {
				System.out.println(url);
			}
			public void showDocument(URL url, String target) {
				System.out.println(url);
			}
			public void showStatus(String status) {
				System.out.println(status);
			}
			public Applet getApplet(String name) {
				return null;
			}
			public Enumeration getApplets() {
				return Collections.enumeration(Collections.singletonList(applet));
			}
			// The search applet asks for no images, sounds or streams.
			public AudioClip getAudioClip(URL url) {
				return null;
			}
			public Image getImage(URL url) {
				return null;
			}
			public void setStream(String key, InputStream stream) {
			}
			public InputStream getStream(String key) {
				return null;
			}
			public Iterator getStreamKeys() {
				return Collections.emptyIterator();
			}
		};
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}
			public URL getDocumentBase() {
				return page;
			}
			public URL getCodeBase() {
				return codeBase;
			}
			public String getParameter(String name) {
				return (String) parameters.get(name.toLowerCase());
			}
			public AppletContext getAppletContext() {
				return context;
			}
			public void appletResize(int width, int height) {
				applet.setSize(width, height);
			}
		});

		// The applet lays itself out by its own size, so it has the tag's size before init; the
		// window's content has no layout manager that would ask the applet for its preferred size,
		// which it has only after init.
		int width = Integer.parseInt((String) attributes.get("width"));
		int height = Integer.parseInt((String) attributes.get("height"));
		JFrame frame = new JFrame("ANNEX Search: " + page);
		frame.getContentPane().setLayout(null);
		frame.getContentPane().setPreferredSize(new Dimension(width, height));
		applet.setBounds(0, 0, width, height);
		frame.getContentPane().add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.start();
		return applet;
	}

	/** The name="value" pairs of a tag, names in lower case. */
	private static HashMap attributes(String tag) {
		HashMap attributes = new HashMap();
		Matcher m = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(tag);
		while (m.find()) {
			attributes.put(m.group(1).toLowerCase(), m.group(2));
		}
		return attributes;
	}
}
