/*
 * Serves a line-based text protocol for a search applet. Each request body starts with an applet
 * id and a command name, followed by that command's argument lines. The reply is a sequence of
 * lines, usually a count followed by that many values. initCMD must run first for a given applet
 * id: it computes the user's domain, splits it by transcription format, stores the lists and a new
 * SearchQuery in the HTTP session, and sends tier names and types for each format. The later
 * commands look these up under the same applet id to narrow the domain, set the pattern, run,
 * poll, cancel and page through hits.
 */
package mpi.annex.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;

import org.apache.log4j.Logger;

public class SearchServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger("ANNEX.SearchServlet");
    /**
     * Limits on the distinct tier names and types for one format. A set larger than its limit is
     * cleared, so for 201 names the applet receives just a count line of 0.
     */
    private final int MAX_TIER_NAMES = 200;
    private final int MAX_TIER_TYPES = 200;

    /**
     * Every command except initCMD fetches the query or node lists that initCMD stored for this
     * applet id, so they need initCMD to have run first in the same session. Otherwise the session
     * lookup yields null.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws IOException, ServletException {
        // A request's character encoding only affects the reader if it is set before getReader is
        // called, so this has to stay above the getReader call.
        request.setCharacterEncoding("UTF-8");
        HttpSession session = request.getSession();
        response.setCharacterEncoding("UTF-8");
        BufferedReader input = request.getReader();
        String appletId = input.readLine();
        String command = input.readLine();
        logger.debug("command: " + command);
        PrintWriter output = response.getWriter();
        // Commands are matched exactly and case-sensitively. An unrecognised command falls through
        // every branch and gets an empty reply.
        if (command.equals("initCMD")) {
            initSearch(request, response, appletId);
        } else if (command.equals("getHitsCMD")) {
            int from = Integer.parseInt(input.readLine());
            int nHits = Integer.parseInt(input.readLine());
            // The reply starts with the size of the list getHits actually returned, which tells
            // the applet how many hit blocks follow.
            ArrayList hits = ((SearchQuery) getSessionAttribute(request.getSession(), "query", appletId)).getHits(from, nHits);
            output.println(hits.size());
            for (int i=0; i<hits.size(); i++) {
                sendHit((SearchHit)hits.get(i), output);
            }
        } else if (command.equals("getStatisticsCMD")) {
            SearchQuery query = (SearchQuery)getSessionAttribute(request.getSession(), "query", appletId);
            // The leading 4 tells the applet how many value lines follow: hits, annotations with a
            // hit, annotations searched and progress.
            output.println(4);
            output.println(query.getStatistics().nHits);
            output.println(query.getStatistics().nAnnotationsWithHit);
            output.println(query.getStatistics().nAnnotationsSearched);
            output.println(query.getStatistics().progress);
        } else if (command.equals("setDomainCMD")) {
            SearchQuery query = (SearchQuery)getSessionAttribute(request.getSession(), "query", appletId);
            
            // Six boolean lines in the fixed order EAF, CHAT, Shoebox, plain text, XML, HTML
            // select which of the format lists stored by initCMD join the domain.
            // Boolean.parseBoolean treats anything but "true" (in any case) as false. For example,
            // "true" followed by five "false" lines restricts the domain to the EAF nodes.
            ArrayList domainList = new ArrayList();
            if (Boolean.parseBoolean(input.readLine())) {
                domainList.addAll((ArrayList)getSessionAttribute(session, "eafNodes", appletId));
            }
            if (Boolean.parseBoolean(input.readLine())) {
                domainList.addAll((ArrayList)getSessionAttribute(session, "chatNodes", appletId));
            }
            if (Boolean.parseBoolean(input.readLine())) {
                domainList.addAll((ArrayList)getSessionAttribute(session, "shoeboxNodes", appletId));
            }
            if (Boolean.parseBoolean(input.readLine())) {
                domainList.addAll((ArrayList)getSessionAttribute(session, "plainTextNodes", appletId));
            }
            if (Boolean.parseBoolean(input.readLine())) {
                domainList.addAll((ArrayList)getSessionAttribute(session, "xmlTextNodes", appletId));
            }
            if (Boolean.parseBoolean(input.readLine())) {
                domainList.addAll((ArrayList)getSessionAttribute(session, "htmlTextNodes", appletId));
            }

            // Each filter is a count line followed by that many tier types, then likewise the tier
            // names: the order in which the applet sends them.
            ArrayList selectedTypes = new ArrayList();
            int nSelectedTypes = Integer.parseInt(input.readLine());
            for (int i=0; i<nSelectedTypes; i++) {
                selectedTypes.add(input.readLine());
            }
            ArrayList selectedNames = new ArrayList();
            int nSelectedNames = Integer.parseInt(input.readLine());
            for (int i=0; i<nSelectedNames; i++) {
                selectedNames.add(input.readLine());
            }
            // setDomain takes the names before the types, the reverse of the order they were read
            // in. Its return value is the whole reply.
            output.println(query.setDomain(domainList, selectedNames, selectedTypes));
        } else if (command.equals("setPatternCMD")) {
            SearchQuery query = (SearchQuery)getSessionAttribute(request.getSession(), "query", appletId);
            String pattern = input.readLine();
            logger.debug("pattern: " + pattern);
            String mode = input.readLine();
            logger.debug("mode: " + mode);
            query.setPattern(pattern, mode);
            // A fixed 0 acknowledges the command. The search outcome itself is read through later
            // getStatisticsCMD and getHitsCMD requests.
            output.println(0);
        } else if (command.equals("executeCMD")) {
            SearchQuery query = (SearchQuery)getSessionAttribute(request.getSession(), "query", appletId);
            query.execute();
            output.println(0);
        } else if (command.equals("cancelCMD")) {
            SearchQuery query = (SearchQuery)getSessionAttribute(request.getSession(), "query", appletId);
            query.cancel();
            output.println(0);
        }
        // initSearch has already closed this same response writer for initCMD; closing a
        // PrintWriter again has no further effect.
        output.flush();
        output.close();
        input.close();
    }
    
    /**
     * The 12 counts the fixed fields sent after it, in this order. Each context list then follows
     * as a size line plus that many lines, so a hit takes 15 + left + right lines. For example, 2
     * left and 1 right context lines give 18.
     */
    private void sendHit(SearchHit hit, PrintWriter output) {
        output.println(12);
        output.println(hit.annotation);
        output.println(hit.aligned);
        output.println(hit.beginTime);
        output.println(hit.endTime);
        output.println(hit.hitLength);
        output.println(hit.hitNumberInAnnotation);
        output.println(hit.hitPositionInAnnotation);
        output.println(hit.positionInTier);
        output.println(hit.tierName);
        output.println(hit.tierType);
        output.println(hit.transcriptionNodeId);
        output.println(hit.transcriptionName);
        output.println(hit.leftContext.size());
        for (int i=0; i<hit.leftContext.size(); i++) {
            output.println(hit.leftContext.get(i));
        }
        output.println(hit.rightContext.size());
        for (int i=0; i<hit.rightContext.size(); i++) {
            output.println(hit.rightContext.get(i));
        }
    }
    
    /**
     * Sends, in order: the domain summary line, six list sizes, a name list and a type list for
     * each format, and the search modes. Any exception is logged and rethrown, so the client gets
     * an error instead of a reply cut short; no query is stored then.
     */
    private void initSearch(HttpServletRequest request, HttpServletResponse response, String appletId) throws IOException, ServletException {
        try {
            HttpSession session = request.getSession();
            String userId = (String)session.getAttribute("userid");
            logger.debug("got userid: " + userId);
            if (userId == null) {
                // anonymous: the public nodes, as the viewer checks them; a null user sees every node
                userId = "everybody";
            }
            response.setContentType("text/plain");
            PrintWriter output = response.getWriter();
            logger.debug("getting topnodes");
            // domainTopNodes is only read by this servlet, never set by it, so it must already be
            // in the session under this applet id.
            ArrayList topNodeList = (ArrayList)getSessionAttribute(session, "domainTopNodes", appletId);
            logger.debug("got " + topNodeList.size() + " topnodes");
            // Example: top nodes A and B give ", A, B", and substring(2) turns it into "A, B". An
            // empty list makes substring(2) throw, and initCMD fails.
            String domainString = "";
            // For example, 9 top nodes give the first 7 names followed by ", ...", while exactly 7
            // top nodes give no suffix.
            int MAX_TOP_NODES = 7;
            for (int i=0; i<topNodeList.size() && i<MAX_TOP_NODES; i++) {
                String name = AnnexUtil.getNameFor((String)topNodeList.get(i));
                domainString += ", " + name;
            }
            domainString = domainString.substring(2);
            if (topNodeList.size() > MAX_TOP_NODES) {
                domainString += ", ...";
            }
            output.println(domainString);
            
            // The six format lists below are subsets of this list in its order. A node with tiers
            // of several transcription types appears in several of them.
            ArrayList domainNodeList = getUserDomain(topNodeList, userId);
            logger.debug("#nodes: " + domainNodeList.size());
            setSessionAttribute(session, "domainNodes", appletId, domainNodeList);
    
            // The numbers are transcription_type values in search.tiers: 0 EAF, 1 CHAT, 2 Shoebox,
            // 3 plain text, 5 XML, 4 HTML. Each call runs its own query.
            ArrayList eafNodeList = keepIndexedNodes(domainNodeList, 0);
            setSessionAttribute(session, "eafNodes", appletId, eafNodeList);
    
            ArrayList chatNodeList = keepIndexedNodes(domainNodeList, 1);
            setSessionAttribute(session, "chatNodes", appletId, chatNodeList);
    
            ArrayList shoeboxNodeList = keepIndexedNodes(domainNodeList, 2);
            setSessionAttribute(session, "shoeboxNodes", appletId, shoeboxNodeList);
            
            ArrayList plainTextNodeList = keepIndexedNodes(domainNodeList, 3);
            setSessionAttribute(session, "plainTextNodes", appletId, plainTextNodeList);
    
            ArrayList xmlTextNodeList = keepIndexedNodes(domainNodeList, 5);
            setSessionAttribute(session, "xmlTextNodes", appletId, xmlTextNodeList);
    
            ArrayList htmlTextNodeList = keepIndexedNodes(domainNodeList, 4);
            setSessionAttribute(session, "htmlTextNodes", appletId, htmlTextNodeList);
            
            // The sizes follow the same format order as the six flags the applet sends with
            // setDomainCMD.
            output.println(eafNodeList.size());
            output.println(chatNodeList.size());
            output.println(shoeboxNodeList.size());
            output.println(plainTextNodeList.size());
            output.println(xmlTextNodeList.size());
            output.println(htmlTextNodeList.size());
    
            String sql = "select node_id, tier_name, tier_type from search.tiers";
            // All tiers are fetched once and rescanned for every format. getNameAndTypeInfoFor
            // rewinds with beforeFirst, which needs a scrollable result set; if rewinding fails,
            // that call logs the error and the format's name and type lists go out with count 0.
            ResultSet allTiers = AnnexUtil.getSearchClient().executeSQLQuery(sql);

            HashSet eafTierNames = new HashSet();
            HashSet eafTierTypes = new HashSet();
            getNameAndTypeInfoFor(allTiers, eafNodeList, eafTierNames, eafTierTypes);
            logger.debug("sending eaf data");
            // Each set is copied to a list and sent as a count plus lines. HashSet has no defined
            // order, so names and types reach the applet unsorted.
            sendLinesToApplet(new ArrayList(eafTierNames), output);
            sendLinesToApplet(new ArrayList(eafTierTypes), output);
            
            HashSet chatTierNames = new HashSet();
            HashSet chatTierTypes = new HashSet();
            getNameAndTypeInfoFor(allTiers, chatNodeList, chatTierNames, chatTierTypes);
            logger.debug("sending chat data");
            sendLinesToApplet(new ArrayList(chatTierNames), output);
            sendLinesToApplet(new ArrayList(chatTierTypes), output);
            
            HashSet shoeboxTierNames = new HashSet();
            HashSet shoeboxTierTypes = new HashSet();
            getNameAndTypeInfoFor(allTiers, shoeboxNodeList, shoeboxTierNames, shoeboxTierTypes);
            logger.debug("sending shoebox data");
            sendLinesToApplet(new ArrayList(shoeboxTierNames), output);
            sendLinesToApplet(new ArrayList(shoeboxTierTypes), output);
            
            HashSet plainTextTierNames = new HashSet();
            HashSet plainTextTierTypes = new HashSet();
            getNameAndTypeInfoFor(allTiers, plainTextNodeList, plainTextTierNames, plainTextTierTypes);
            logger.debug("sending plain data");
            sendLinesToApplet(new ArrayList(plainTextTierNames), output);
            sendLinesToApplet(new ArrayList(plainTextTierTypes), output);
            
            HashSet xmlTextTierNames = new HashSet();
            HashSet xmlTextTierTypes = new HashSet();
            getNameAndTypeInfoFor(allTiers, xmlTextNodeList, xmlTextTierNames, xmlTextTierTypes);
            logger.debug("sending xml data");
            sendLinesToApplet(new ArrayList(xmlTextTierNames), output);
            sendLinesToApplet(new ArrayList(xmlTextTierTypes), output);
    
            HashSet htmlTextTierNames = new HashSet();
            HashSet htmlTextTierTypes = new HashSet();
            getNameAndTypeInfoFor(allTiers, htmlTextNodeList, htmlTextTierNames, htmlTextTierTypes);
            logger.debug("sending html data");
            sendLinesToApplet(new ArrayList(htmlTextTierNames), output);
            sendLinesToApplet(new ArrayList(htmlTextTierTypes), output);
            
            // The stored query starts with the whole domain and empty name and type lists.
            // setDomainCMD later calls setDomain again on this same object.
            SearchQuery query = AnnexUtil.getSearchClient().createQuery();
            query.setDomain(domainNodeList, new ArrayList(), new ArrayList());
            setSessionAttribute(session, "query", appletId, query);
            
            String[] searchModesArray = query.getSearchModes();
            ArrayList searchModes = new ArrayList();
            for (int i=0; i<searchModesArray.length; i++) {
                searchModes.add(searchModesArray[i]);
            }
            // The search modes are the last block of the init reply.
            sendLinesToApplet(searchModes, output);
            
            allTiers.close();
            logger.debug("closing applet communication after init");
            output.flush();
            output.close();
        } catch (Exception e) {
            logger.error(e.toString());
            throw new ServletException(e);
        }
    }
    
    /**
     * Flushing after each list pushes every block to the client as soon as it is written, not only
     * at the end of the reply.
     */
    private void sendLinesToApplet(ArrayList lines, PrintWriter output) {
        output.println(lines.size());
        for (int i=0; i<lines.size(); i++) {
            output.println(lines.get(i));
        }
        output.flush();
    }

    /**
     * A node of type 8 is kept when the user or everybody may see it. Any other node is expanded
     * to its type-8 descendants with one of the six MIME types, looked up for this user.
     * Duplicates across overlapping top nodes are not removed.
     */
    private ArrayList getUserDomain(ArrayList topLevelNodes, String userId) {
        // Descendants are collected only if they have one of these MIME types, which match the six
        // formats that keepIndexedNodes separates later.
        String[] mimeTypes = new String[6];
        mimeTypes[0] = "text/x-eaf+xml";
        mimeTypes[1] = "text/x-chat";
        mimeTypes[2] = "text/x-shoebox-text";
        mimeTypes[3] = "text/plain";
        mimeTypes[4] = "text/xml";
        mimeTypes[5] = "text/html";

        CorpusStructureDB csDB = AnnexUtil.getCorpusStructureDB();
        ArrayList result = new ArrayList();
    
        for (int i=0; i<topLevelNodes.size(); i++) {
            String nodeId = (String)topLevelNodes.get(i);
            // For an anonymous request the user id is "everybody", so both access checks test the
            // same id.
            if (csDB.getNode(nodeId).getNodeType() == 8) {
                if (csDB.hasAccess(userId, nodeId) || csDB.hasAccess("everybody", nodeId)) {
                    result.add(nodeId);
                }
            } else {
                // Descendant ids are appended in the order getDescendants returns them.
                String[] childNodes = csDB.getDescendants(nodeId, 8, mimeTypes, userId, false);
                for (int j = 0; j < childNodes.length; j++) {
                    result.add(childNodes[j]);
                }
            }
        }
        return result;
    }
    
    /**
     * Collects into a set every node id that has a tier of the given transcription type, then
     * keeps the input nodes in their input order. A node with many such tiers is matched once, but
     * duplicates already in the input stay. An exception from the query is logged and the list
     * comes back empty, so that format reports a count of 0 instead of failing initCMD.
     */
    private ArrayList keepIndexedNodes(ArrayList nodes, int transcriptionType) {
        ArrayList result = new ArrayList();
        try {
            HashSet nodeSet = new HashSet();
            String sql = "select node_id from search.tiers where transcription_type = " + transcriptionType;
            ResultSet rs = AnnexUtil.getSearchClient().executeSQLQuery(sql);
            while (rs.next()) {
                nodeSet.add(rs.getString(1));
            }
            rs.close();
            for (int i=0; i<nodes.size(); i++) {
                if (nodeSet.contains(nodes.get(i))) {
                    result.add(nodes.get(i));
                }
            }
        } catch (Exception e) {
            logger.error(e.toString());
        }
        return result;
    }

    /**
     * Fills the caller's two sets from rows whose node id (column 1) is in the domain, using
     * columns 2 and 3. Values are trimmed and null or blank ones skipped, so " gloss " and "gloss"
     * count once. The sets are cleared first, so with a null result set they come back empty.
     */
    private void getNameAndTypeInfoFor(ResultSet tiers, ArrayList domainNodes, HashSet tierNames, HashSet tierTypes) {
        // A HashSet makes each row's membership test constant time instead of a scan of the domain
        // list.
        HashSet domainNodeSet = new HashSet(domainNodes);
        tierNames.clear();
        tierTypes.clear();
        if (tiers == null) {
            return;
        }
        try {
            tiers.beforeFirst();
            while (tiers.next()) {
                if (domainNodeSet.contains(tiers.getString(1))) {
                    String tierName = tiers.getString(2);
                    if (tierName != null && tierName.trim().length() > 0) {
                        tierNames.add(tierName.trim());
                    }
                    String tierType = tiers.getString(3);
                    if (tierType != null && tierType.trim().length() > 0) {
                        tierTypes.add(tierType.trim());
                    }
                }
            }
            // Each limit applies on its own: 250 names and 10 types send an empty name list but
            // all 10 types.
            if (tierNames.size() > MAX_TIER_NAMES) {
                tierNames.clear();
            }
            if (tierTypes.size() > MAX_TIER_TYPES) {
                tierTypes.clear();
            }
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }
    
    /**
     * Keys are the attribute name followed directly by the applet id, so "query" and "3" give
     * "query3". Several applets sharing one session therefore keep separate state.
     */
    private void setSessionAttribute(HttpSession session, String name, String appletId, Object object) {
        session.setAttribute(name + appletId, object);
    }

    private Object getSessionAttribute(HttpSession session, String name, String appletId) {
        return session.getAttribute(name + appletId);
    }
    
    /**
     * POST requests take the same path and line protocol as GET.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doGet(request, response);
    }
}
