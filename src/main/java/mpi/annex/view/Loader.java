/*
 * Entry servlet that builds a fresh SessionData for one document view and hands it to the
 * initialize step. It decides whether the user is anonymous from the session's "userid" and
 * attaches default user data. It turns a URID into a node id or the other way round, and in demo
 * mode it lets a text search choose the node. It checks access rights and resolves the document
 * file: a node's archive path, or a "file" parameter limited to the file folder. It may attach
 * Tiger syntax files. It then parses the transcription or reuses a workspace copy from the
 * session. Finally it validates the SessionData, stores it in the session's map under a new key
 * and forwards with that key.
 */
package mpi.annex.view;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexTranscription;
import mpi.annex.oldsearch.AnnotationInfo;
import mpi.annex.oldsearch.SearchClient;
import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;
import mpi.corpusstructure.NodeIdUtils;

import org.apache.log4j.Logger;

/**
 * The Loader class, get request parameters and filenames, parse them,
 * forward to Initialize.
 */
public class Loader extends HttpServlet {
    /** attributes */
    private String webDir;

    /** logger */
    private static Logger logger = Logger.getLogger("ANNEX.Loader");

    public void init() {
	this.webDir = getServletContext().getRealPath("/") + "/";

	String annexVersion = getServletContext().getInitParameter("ANNEXVersion");
	logger.info("ANNEXVersion: " + annexVersion);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

	logger.info("Loader starting.");
	logger.info("REQ: " + request.getQueryString());
	
	String jsessionid = request.getParameter("jsessionid");
	System.out.println("jsessionid=" + jsessionid);

	// Unlike Initialize, this creates a session when none exists, so a first request can start a
	// view.
	HttpSession session = request.getSession(true);

	String si = session.getId();
System.out.println("si=" + si);
	// The key is the millisecond clock as a decimal string. It becomes both the map key and the
	// key parameter passed on for this view.
	String sessionid = new Long(System.currentTimeMillis()).toString();
	SessionData sd = new SessionData(sessionid);

	HashMap sessions = (HashMap) session.getAttribute("sessions");
	if (sessions == null) {
	    // The new map is stored in the session only at the end. Any earlier redirect or exception
	    // leaves the session without it.
	    sessions = new HashMap(); // a first visit in this session
	}

	String userid = (String) session.getAttribute("userid");

	// checking if anonymous login or not
	boolean isAnonymous = false;
	sd.setAnonymous(false);
	// Both a null and an empty userid count as anonymous. The difference matters later for where a
	// denied user is sent.
	if (userid == null) {
	    isAnonymous = true;
	    logger.info("Setting userid to anonymous.");
	    sd.setAnonymous(true);
	} else if (userid.equals("")) {
	    logger.info("Setting userid to anonymous.");
	    isAnonymous = true;
	    sd.setAnonymous(true);
	}

	// >> do not load userdata from database
	if(!isAnonymous) {
	    new DBI();
	    logger.info("No database - using default UserData.");
	    // Both branches attach a default UserData built from userid; no stored user data is
	    // loaded.
	    UserData ud = new UserData(userid);
	    logger.info(ud.toString());
	    sd.setUserData(ud);
	    logger.info("New session created.");
	} else {
	    logger.info("Anonymous - using default UserData.");
	    UserData ud = new UserData(userid);
	    logger.info(ud.toString());
	    sd.setUserData(ud);
	    logger.info("New session created.");
	}
	// << do not load userdata from database

	String nodeid = request.getParameter("nodeid");
	String urid = request.getParameter("urid");
	String filename = request.getParameter("file");
	String typfilename = request.getParameter("typfile");
	String mediafilename = request.getParameter("media");
	String sentenceid = request.getParameter("sentenceid");
	String ws = request.getParameter("ws");
	
	// Retrieving the nodeid:
	String real_path = null;

	logger.info("nodeid = " + nodeid);
	logger.info("urid   = " + urid);
	// A URID is translated only when no nodeid was given. The "INVALID" result leads to the
	// no_handle page, and any other failure aborts with a ServletException.
	if (nodeid == null && urid != null) {
	    logger.info("Translating URID to NODEID.");
	    try {
		nodeid = NodeIdUtils.handleToNodeId(urid, AnnexUtil.getCorpusStructureDB().getArchiveRoots().getHandlePrefix());
		logger.info("nodeID = " + nodeid);
		if (nodeid.equals("INVALID")) {
		    response.sendRedirect("no_handle.html");
		    return;
		}
	    } catch (Exception e) {
		e.printStackTrace();
		throw new ServletException("Could not translate URID " + urid, e);
	    }
	} else if (nodeid != null) {
	    // When a nodeid is given, the URID is derived from it, and Initialize later stores that
	    // URID. A failure here is only printed, and urid keeps the request value, possibly null.
	    try {
		urid = NodeIdUtils.nodeIdToHandle(nodeid, AnnexUtil.getCorpusStructureDB().getArchiveRoots().getHandlePrefix());
		logger.info("URID = " + urid);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	String demo = request.getParameter("demo");

	// **** DEMO **** 
	if (demo != null) {
	    logger.info("DEMO: " + demo);
	    CorpusStructureDB csdb = AnnexUtil.getCorpusStructureDB();
	    String rootid = csdb.getRootNodeId();

	    String[] nodes = csdb.getDescendants(rootid, 8, "text/x-eaf+xml");
	    // The corpus structure connection is closed once the node list has been fetched.
	    AnnexUtil.closeCorpusStructureDBImpl();
	    ArrayList nodeidlist = new ArrayList();
	    for (int i = 0; i < nodes.length; i++) {
		nodeidlist.add(nodes[i]);		    
	    }
	    
	    SearchClient sc = new SearchClient(null);
	    String colName = null;
	    ArrayList inAttrId = new ArrayList();
	    inAttrId.add("");
	    
	    ArrayList inAttrVal = new ArrayList();
	    inAttrVal.add(demo);
	    
	    ArrayList exAttrId = new ArrayList();
	    exAttrId.add("");
	    
	    ArrayList exAttrVal = null;

	    // find() is called
	    ArrayList searchResults = sc.find("sessionId", inAttrId, inAttrVal, exAttrId, exAttrVal, null, nodeidlist);
	    logger.info("hitInfo: " + searchResults.size());
	    // Element 1 of the find result is read as the search session id, so the result must have
	    // at least two entries.
	    Long sessionId = (Long) searchResults.get(1);
	    ArrayList hitInfo = sc.getHitInfo(sessionId, 0, 1);
	    logger.info("hits: " + hitInfo.size());

	    if ((hitInfo.size() > 0)) {
		AnnotationInfo hit = (AnnotationInfo) hitInfo.get(0);
		nodeid = hit.nodeId;
	    } else {
		// ERROR
		throw new ServletException("Error in creating demo.");
	    }
	} // **** DEMO ****

	// Access rights are checked only for node-based requests; file requests are limited by the
	// file-folder check below.
	if (nodeid != null) {
	    if (!isAnonymous) {
		logger.info("Checking access info for: " + userid + "/" + nodeid);
	    }

	    if (isAnonymous) { // Anonymous
		logger.info("Checking access info for: ANONYMOUS/" + nodeid);
		// Anonymous users need "everybody" rights. Without them, a null userid goes to the login
		// page with the original query string so the request can be retried, and an empty userid
		// goes to no_access.
		if (!AnnexUtil.hasAccessTo("everybody", nodeid)) {
		    logger.info("** Has No Anonymous Access.");
		    
		    String qs = request.getQueryString();
		    logger.info(qs);
		    if (userid == null) {
			logger.info("Going to auth_api.");
			response.sendRedirect("protected/auth.jsp?" + qs);
			return;
		    } else {
			logger.info("Going to no_access.");
			response.sendRedirect("no_access.jsp");
			return;
		    }
		} else {
		    logger.info("** Has Anonymous Access.");
		}
	    } else { // Registered user
		// A registered user passes with either their own rights or the "everybody" rights on the
		// node.
		if (!(AnnexUtil.hasAccessTo(userid, nodeid) || AnnexUtil.hasAccessTo("everybody", nodeid))) {
		    logger.info("** Has No Access");
		    response.sendRedirect("no_access.jsp");
		    return;
		} else {
		    logger.info("** Has Access.");
		}
	    }
	}

	if (nodeid != null) {
	    real_path = AnnexUtil.getFilePathFor(nodeid);
	} else if (filename == null) {
	    throw new ServletException("No nodeid, urid or file given.");
	} else if (!AnnexUtil.isInFileFolder(filename)) { // no node, so no access rights: only the file folder's files
	    logger.info("** Not in the file folder: " + filename);
	    response.sendRedirect("no_access.jsp");
	    return;
	} else {
	    real_path = filename;
	}

	logger.info("real_path: " + real_path);
	// The File is only built here; whether it exists is checked after the Tiger lookup.
	File f = new File(real_path);

	sd.setNodeID(nodeid);
	sd.setURID(urid);

        if (AnnexUtil.getSyntaxViewerURL() != null && nodeid != null) { // a file= view has no node to look beside
	    // Index 0 takes the first parent node; this lookup runs whenever a syntax viewer URL is
	    // configured and a nodeid is present.
	    String pn = AnnexUtil.getCorpusStructureDB().getParentNodes(nodeid)[0];

			ArrayList nodeids = AnnexUtil.getPossibleTigers(nodeid);
			if (nodeids.size() > 0) { // we need to define the cardinality of possible tiger files !!!!!!
				// Each candidate file is scanned. The last one that yields sentences sets the
				// Tiger ids and path. When no sentenceid was requested, it comes from the first
				// such file and is then kept.
				for (int i = 0; i < nodeids.size(); i++) {
		    			String sen_node_id = (String) nodeids.get(i);
		    			logger.info("TIGER: " + sen_node_id);
		    			String filepath = AnnexUtil.getFilePathFor(sen_node_id);
		    			TigerScanner ts = new TigerScanner();
						ArrayList sis = ts.scan(filepath);

		    			if (sis.size() > 0) {

						sd.setTigerids(sis);
						sd.setTigerpath(filepath);
						if (sentenceid == null) {
			    				sentenceid = (String) sis.get(0);
						}
						
						sd.setTigerPn(pn);
						sd.setTigerSi(sentenceid);
		    			}
				}
			} else {
				logger.info("No applicable tigers.");
			}
	} // end SyntaxViewer

	logger.info(f.getAbsolutePath());

	if (!f.exists()) {
	    logger.error("No file: \"" + real_path + "\"");
	    throw new IOException("No such file: \"" + real_path + "\".");
	}

	AnnexTranscription at = null;
	// The ws parameter reuses the transcription held in the session's "at" attribute. If there is
	// none, ws is cleared so the file is parsed as usual.
	if (ws != null) {
	    at = (AnnexTranscription) session.getAttribute("at");
	    if (at != null) {
		sd.setAnnexTranscription(at);
	    } else {
		ws = null; // ignore workspace 
	    }
	}
	
	if (ws == null) {
	    logger.info("Starting parse...");
	    
	    // A typ file is held to the same file-folder limit, checked before any parsing.
	    if (typfilename != null && !AnnexUtil.isInFileFolder(typfilename)) {
		logger.info("** Not in the file folder: " + typfilename);
		response.sendRedirect("no_access.jsp");
		return;
	    }
	    if (typfilename != null) {
		at = new AnnexTranscription(nodeid, f, new File(typfilename));
	    } else {
		at = new AnnexTranscription(nodeid, f);
	    }
	    
	    // An invalid parse aborts before anything is stored in the session.
	    if (!at.isValid()) {
		// ERROR
		logger.error("AnnexTranscription is null!");
		throw new ServletException("Error in creating transcription.");
	    }
	    sd.setAnnexTranscription(at);
	}
	// Initialize rejects a SessionData that reports isInvalid, so this must run before forwarding.
	sd.validate();

	// filename is null for node requests, which makes Initialize take the media branch; with a
	// file parameter it goes to ShowTier.
	sd.setFilepath(filename);
	sd.setMediapath(mediafilename);
	
	sessions.put(sessionid, sd);

	// Setting the attribute again is what stores a newly created map on a first visit.
	session.setAttribute("sessions", sessions);

	logger.info("Sessions contains " + sessions.size() + " objects.");
	// The map key is passed as the "key" parameter, the name Initialize reads to find this
	// SessionData.
	RequestDispatcher rd = getServletContext().getRequestDispatcher("/runInitialize?key=" + sessionid);
	if (rd != null) {
	    rd.forward(request, response);
	} else {
	    response.sendError(500);
	}
    }

    /**
     * GET is handled exactly like POST.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
	doPost(request, response);
    }

}
