/*
 * Takes over a view that Loader prepared and routes it to the right page. It looks up the
 * SessionData stored in the HTTP session's "sessions" map under the "key" parameter, and rejects
 * it if it is missing, invalid or has no transcription. From the User-Agent header it sets the
 * stylesheet, browser type and OS name, and it records the client IP. For a non-anonymous user it
 * writes the IP and URID to the database. It then forwards to ShowTier when a file path was given,
 * to MediaLoader when the transcription has master media, and to MediaChooser otherwise.
 */
package mpi.annex.view;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexMediaDescriptor;
import mpi.annex.data.AnnexTranscription;

import org.apache.log4j.Logger;

public class Initialize extends HttpServlet {
    private String webDir;
    private SessionData sd;

    private static Logger logger
	= Logger.getLogger("ANNEX.Initialize");

    public void init() {
	this.webDir = getServletContext().getRealPath("/") + "/";
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

	// false means no session is created here; a request with no session goes to the login page.
	HttpSession session = request.getSession(false);
	if (session == null) {
	    response.sendRedirect("login.jsp");
	    return;
	}

	// The key selects one SessionData among the entries in the session's map; Loader puts each one
	// under its own key.
	String si = request.getParameter("key");
	HashMap sessions = (HashMap) session.getAttribute("sessions");
	if (sessions == null) {
	    logger.error("sessions is null.");
	    response.sendRedirect("invalid.html");
	    return;
	}
	SessionData sd = (SessionData) sessions.get(si);

	if (sd == null || sd.isInvalid()) {
	    response.sendRedirect("invalid.html");
	    return;
	}
	if (sd.getAnnexTranscription() == null) {
	    response.sendRedirect("invalid.html");
	    return;
	}

	logger.info("Initialize started.");

	// Browser detection!
	String userAgent = request.getHeader("User-Agent");
	// Defaults are set before parsing, so every path leaves a stylesheet and browser type. The
	// checks below run in order, and the last one that matches wins.
	sd.setStyleSheet("_moz.css");
	sd.setUaType("mozilla");
	if (userAgent != null) {
	    logger.info(userAgent);
	    // The header is split on single spaces. For "Mozilla/4.0 (compatible; MSIE ...", token 0
	    // starts with Mozilla, token 1 is "(compatible;" and token 2 is "MSIE". The later check
	    // then switches to _ie.css and msie.
	    String[] userAgentTk = userAgent.split(" ");
	    
	    if (userAgentTk[0].startsWith("Mozilla")) {
		sd.setStyleSheet("_moz.css");
		sd.setUaType("mozilla");
	    }
	    String lastToken = userAgentTk[userAgentTk.length - 1];
	    // The length guard keeps substring(0, 7) from throwing on a last token shorter than seven
	    // characters.
	    if (lastToken.length() > 6 && lastToken.substring(0, 7).equals("Firefox")) {
		logger.info("firefox");
		sd.setUaType("firefox");
	    }
	    if (lastToken.indexOf("Safari") > -1) {
		logger.info("safari");
		sd.setUaType("safari");
	    }
	    if (userAgentTk.length > 2 &&
		userAgentTk[1].equals("(compatible;") &&
		userAgentTk[2].equals("MSIE")) {
		sd.setStyleSheet("_ie.css");
		sd.setUaType("msie");
	    }
	    // The OS checks are independent, so a header with several of these words ends on the last
	    // match. Without a match, no OS name is set here.
	    if (userAgent.indexOf("Windows") > -1) {
		logger.info("Windows OS detected.");
		sd.setOSName("windows");
	    }
	    if (userAgent.indexOf("Linux") > -1) {
		logger.info("Linux OS detected.");
		sd.setOSName("linux");
	    }
	    if (userAgent.indexOf("Macintosh") > -1) {
		logger.info("Apple OS detected.");
		sd.setOSName("apple");
	    }
	} else {
	    logger.info("No browser detected.");
	    sd.setStyleSheet("_moz.css");
	    sd.setUaType("mozilla");
	}
	// The session's userid is the key the user data is updated under.
	String userid = (String) session.getAttribute("userid");
	UserData ud = sd.getUserData();

	String ipnumber = request.getRemoteAddr();
	sd.setIPNumber(ipnumber);
	logger.info("Request from: " + ipnumber);

	// Anonymous views skip the database entirely.
	if (!sd.getAnonymous()) {
	    // update session information (ip, urid) in db
	    DBInterface dbi = null;
	    try {
		dbi = sd.getDBConn();
		if (dbi != null) {
		    if (ud != null) {
			ud.addKV("last_ip", ipnumber);
			ud.addKV("last_URID", sd.getURID());
			dbi.update(userid, ud);
		    } else {
			logger.info("ud null?!");
		    }
		}
	    } catch (Exception e) {
		logger.error("Could not update the user data of " + userid, e);
	    } finally {
		if (dbi != null) {
		    dbi.close();
		}
	    }
	}
	RequestDispatcher rd;

	AnnexTranscription at = sd.getAnnexTranscription();

	if (at == null) {
	    logger.error("Initialize called with null AT.");
	    return;
	}

	// Loader stores the "file" request parameter here, so this path is non-null only for
	// file-based views. Those go to ShowTier, using the "media" parameter as a local file URL when
	// one was given.
	String filepath = sd.getFilepath();
	if (filepath != null) {
	    String mediaPath = sd.getMediapath();
	    if (mediaPath != null) {
		sd.setMediaType("local");
		sd.setMediaURL("file:///" + sd.getMediapath());
		sd.setMessage("file");
	    } else {
		sd.setMediaType("none");
	    }

	    // Named dispatchers look up servlets by their configured name rather than by URL.
	    rd = getServletContext().getNamedDispatcher("ShowTier");
	    if(rd != null) {
		rd.forward(request, response);
	    } else {
		response.sendError(500); // failure
	    }
	    return;
	    
	} else {
	    AnnexMediaDescriptor amd = at.getMasterMedia();

	    if (amd != null) {
		logger.info("getMasterMedia=" + amd.fileName);
		sd.setMediaFilename(amd.fileName);
		rd = getServletContext().getNamedDispatcher("MediaLoader");
		if(rd != null) {
		    rd.forward(request, response);
		    return;
		} else
		    response.sendError(500); // failure
	    } else {
		rd = getServletContext().getNamedDispatcher("MediaChooser");
		if(rd != null) {
		    rd.forward(request, response);
		    return;
		} else
		    response.sendError(500); // failure
	    }
	}

	// Reached only when the MediaLoader or MediaChooser dispatcher could not be found.
	response.setContentType("text/html; charset=UTF-8");
	ServletOutputStream out = response.getOutputStream();
	
	out.print("<html><head></head>");
	out.println("<body>");
	
	out.print("Error, could not continue.");
	out.println("</body></html>");
    }

    /**
     * GET is handled exactly like POST.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
	doPost(request, response);
    }

}
