package mpi.annex;

import java.net.InetSocketAddress;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application, as src/main/webapp/WEB-INF/web.xml joins it, in a Jetty on loopback, with
 * the test class path (and so the test settings) under it. One server serves all tests.
 */
public class TestServer {
	private static String base;

	public static synchronized String start() throws Exception {
		if (base == null) {
			Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
			// JSP pages need the servlet container initializers that the annotation scan finds.
			Configuration.ClassList.setServerDefault(server).addBefore(
					"org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
			WebAppContext context = new WebAppContext("src/main/webapp", "/annex");
			// with the search applet's archive at the root, as in the war
			context.setBaseResource(new ResourceCollection(new String[] { "src/main/webapp", "target/applet" }));
			context.setParentLoaderPriority(true);
			context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$|.*/[^/]*taglibs[^/]*\\.jar$");
			server.setHandler(context);
			// the BASIC realm of protected/auth.jsp (web.xml's login-config)
			server.addBean(new HashLoginService("ANNEX", "stubs/realm.properties"));
			server.start();
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/annex/";
		}
		return base;
	}
}
