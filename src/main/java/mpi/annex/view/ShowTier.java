/*
 * Renders the main ANNEX viewer page as HTML for one logged-in session key. doGet hands every
 * request to doPost, which finds the key's SessionData in the HTTP session and finds or creates
 * the FrameData for the calling frame. It updates that FrameData from the request parameters for
 * font size, first visible tier and view type. It then builds the drop-down lists, makes sure the
 * transcription has an entry in the user's workspace through WSDBI, and writes the page:
 * JavaScript globals, top bar, media area, toolbars and iframes loaded from runGenerateIFHTML with
 * the same key. A missing HTTP session redirects to login.jsp, and an unknown or invalid key
 * redirects to invalid.html.
 */
package mpi.annex.view;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.annex.workspace.AnnexWSItem;
import mpi.annex.workspace.WSDBI;
import mpi.eudico.client.util.TimeFormatter;

import org.apache.log4j.Logger;

/**
 * Keeps no per-request state in fields; view state lives in the SessionData and FrameData objects
 * taken from the HTTP session, so one servlet instance can serve many users.
 */
public class ShowTier extends HttpServlet {

    /**
     * Absolute filesystem path of the web application root, ending in a slash, filled in by init.
     */
    private String webDir;
    private static Logger logger = Logger.getLogger("ANNEX.ShowTier");
    /**
     * Evaluated once when the servlet instance is constructed; true only when a workspace database
     * URL is configured, and it turns on the clickable Workspace link and the add-to-workspace
     * label.
     */
    private boolean showWorkspace = AnnexUtil.workspaceDbURL != null;

    public void init() {
        // getRealPath("/") may or may not end in a separator, so a slash is appended; the result
        // can therefore end in two slashes.
        webDir = getServletContext().getRealPath("/") + "/";
    }

    // Escapes a value for use inside a double-quoted JavaScript string
    private static String jsString(String s) {
        // A null value comes back as the four letters null; because callers wrap the result in
        // double quotes, the page gets the string "null", not the JavaScript null value.
        if (s == null) {
            return "null";
        }
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; "<" becomes \x3C so a value holding "</script>" cannot end the script
        // block. Example: a"b<c becomes a\"b\x3Cc.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3C")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    // Process the HTTP Post request
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {
        // One loop index shared by every loop in this method.
        int i;

        // getSession(false) does not create a session, so a request without one counts as not
        // logged in and goes to the login page.
        HttpSession session = request.getSession(false);
        if (session == null) {
            response.sendRedirect("login.jsp");
        } else {
            session.getId();

            // The key parameter picks one SessionData out of the "sessions" map stored in the HTTP
            // session, so one browser session can hold several transcriptions under different
            // keys.
            String requestStr = request.getParameter("key");
            SessionData sd = (SessionData) ((HashMap) session.getAttribute("sessions")).
                    get(requestStr);

            // Either an unknown key (null) or an invalidated SessionData falls through to the
            // redirect to invalid.html at the end.
            if ((sd != null) && !sd.isInvalid()) {

                sd.getUserData();

                // The frame parameter names the FrameData that holds this view's state; without it
                // the default frame "DF" is used.
                String callerFrame = request.getParameter("frame");
                if (callerFrame != null) {
                    logger.info("Frame=" + callerFrame);
                } else {
                    callerFrame = "DF";
                }
                FrameData frameData = sd.getFrame(callerFrame);
                // The first request for a frame name creates and stores its FrameData, so later
                // requests with the same name reuse the view type, font size and tiers saved here.
                if (frameData == null) {
                    frameData = new FrameData(callerFrame);
                    sd.setFrame(callerFrame, frameData);
                }

                AnnexTranscription annexTranscription = sd.getAnnexTranscription();

                // With no transcription loaded the method returns before writing anything, leaving
                // an empty response body.
                if (annexTranscription == null) {
                    logger.error("ShowTier called with null AT.");
                    return;
                }
                logger.info("ShowTier started.");

                // Start time for the generation duration written as an HTML comment at the end of
                // the page.
                long begin = System.currentTimeMillis();
                ServletOutputStream out = response.getOutputStream();

                String mediaType = sd.getMediaType();

                // A fontsize parameter overrides the stored size, and otherwise the stored one is
                // kept; it is written back in both cases so later requests without the parameter
                // keep the same size.
                String csi = request.getParameter("fontsize");
                if (csi == null) {
                    csi = frameData.getCssFontSize();
                }
                frameData.setCssFontSize(csi);

                String userid = (String) session.getAttribute("userid");
                // Anonymous sessions use the fixed name "anonymous" both for the workspace lookup
                // and for the user name shown in the top bar.
                if (sd.getAnonymous()) {
                    userid = "anonymous";
                }

                // View choise list
                DDList viewTypeList = new DDList("viewChooser");
                viewTypeList.addChoice("grid");
                viewTypeList.addChoice("timeline");
                viewTypeList.addChoice("text");
                // The view choices depend on the media: subtitle only when the media type is not
                // "none", waveform and combined only when an audio file is set and is not "none".
                // Example: media "local" with audio "none" gives grid, timeline, text, subtitle.
                if (!mediaType.equals("none")) {
                    viewTypeList.addChoice("subtitle");
                }
                if ((sd.getAudioFile() != null) && !sd.getAudioFile().equals("none")) {
                    viewTypeList.addChoice("waveform");
                    viewTypeList.addChoice("combined");
                }
                ArrayList tigerids = null;

                // tigerids choice list                
                DDList tigerList = new DDList("tigerids");

                // Sentence ids turn on the syntaxtree view and fill the tiger list with one choice
                // per id; a sentenceid parameter preselects that id.
                if (sd.getTigerids() != null) {
                    viewTypeList.addChoice("syntaxtree");
                    tigerids = sd.getTigerids();
                    tigerList.setName("tigerids");
                    for (i = 0; i < tigerids.size(); i++) {
                        tigerList.addChoice((String) tigerids.get(i));
                    }
                    // check if a sentenceid has been given in the parameters
                    String stid = request.getParameter("sentenceid");
                    if (stid != null) {
                        tigerList.setSelectedString(stid);
                    }
                    tigerList.setOnChange("showTiger(this,'dataFrame')");
                }

                // tier
                String tiernameParam = request.getParameter("tier");
                // Without a tier parameter the first tier of the transcription is used, or the
                // empty string if there is none, so tiernameParam is never null below.
                if (tiernameParam == null) {
                    tiernameParam = Util.getFirstTiername(annexTranscription);
                    if (tiernameParam == null) {
                        tiernameParam = "";
                    }
                }
                frameData.setVisibleTier(0, tiernameParam);

                // viewtype
                String viewType = request.getParameter("viewType");
                // The stored view type is replaced only when the parameter is present, so a frame
                // keeps its last view; the choice list then preselects the stored type.
                if (viewType != null) {
                    // view types should be lowercase !!!!
                    frameData.setType(viewType.toLowerCase());
                }
                viewTypeList.setSelectedString(frameData.getType());
                viewTypeList.setOnChange("setType(this,'dataFrame',frDF)");

                // font size
                DDList fontSizeList = new DDList("fontsizeChooser");
                // Single-digit sizes carry a leading space; csi is passed unchanged to
                // setSelectedString for the preselection.
                fontSizeList.addChoice(" 8");
                fontSizeList.addChoice(" 9");
                fontSizeList.addChoice("10");
                fontSizeList.addChoice("12");
                fontSizeList.addChoice("14");
                fontSizeList.addChoice("18");
                fontSizeList.addChoice("24");
                fontSizeList.setSelectedString(csi);
                fontSizeList.setOnChange("setFontSize(this)");

                // multi tier stuff
                int MAX_MTN = 3;
                DDList mTierLists[] = new DDList[MAX_MTN];
                mTierLists[0] = Util.createTierList(annexTranscription, null);
                mTierLists[0].setName("tierlist0");
                mTierLists[0].setSelectedString(tiernameParam);
                mTierLists[0].getElement(0);
                mTierLists[0].setOnChange("showMultiTier(this,'0')");

                for (i = 1; i < MAX_MTN; i++) {
                    mTierLists[i] = Util.createTierList(annexTranscription, "NONE");
                    mTierLists[i].setName("tierlist" + i);
                    mTierLists[i].getElement(i);
                    mTierLists[i].setOnChange("showMultiTier(this,'" + i + "')");
                }
                // Loads the workspace item for this user and URID; when none exists a type 2 item
                // carrying the node id and transcription is created and stored, so later requests
                // find it.
                WSDBI wsdb = new WSDBI();
                AnnexWSItem awi = wsdb.loadWSItem(userid, sd.getURID());

                if (awi != null) {
                    logger.info("NodeID in WS.");
                } else {
                    awi = new AnnexWSItem(sd.getURID());
                    awi.setNodeID(sd.getNodeID());
                    awi.setComment("Newly added.");
                    awi.setType(2);
                    awi.setAnnexTranscription(sd.getAnnexTranscription());
                    wsdb.addItem(awi, userid);
                }

                // Headers go out before any page text; the no-cache headers make the browser fetch
                // the page again each time, because its content depends on session state.
                response.setContentType("text/html; charset=UTF-8");
                response.setHeader("Pragma", "no-cache");
                response.setHeader("Cache-Control", "no-cache");
                response.setHeader("Expires", "0");

                String cssName = sd.getStyleSheet();
                out.println("<html><head>");
                // The stylesheet file name is "style" followed by the session's stylesheet name.
                out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"" +
                        "style" + cssName + "\"/>");
                out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"ConventionsLana.css\"/>");
                out.println("<script src=\"common.js\" type=\"text/javascript\"></script>");
                out.println("<script src=\"aajx.js\" type=\"text/javascript\"></script>");

                out.println("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
                out.println("</head>");
                tiernameParam.replaceAll("'", "_");

                // The media type is passed in single quotes to pageLoaded, which runs once the
                // page has loaded.
                out.print("<body onload=\"pageLoaded('" + mediaType + "')\" onresize=\"pageResize();\">");


                out.println("<script type=\"text/javascript\">");
                out.println("<!--");
                /* JS variables */
                out.println("var browser = \"" + sd.getUaType() + "\";");
                out.println("var tiername = \"" + jsString(tiernameParam) + "\";");
                out.println("var mediaType = \"" + sd.getMediaType() + "\";");
                out.println("var grfxType = \"" + jsString(frameData.getType()) + "\";");
                out.println("var urid = \"" + sd.getURID() + "\";");
                out.println("var key = \"" + requestStr + "\";");
                out.println("var multiTiers = [];");
                // One multiTiers entry for each visible-tier slot the frame holds, including empty
                // slots.
                for (i = 0; i < frameData.getMaxVisibleTiers(); i++) {
                    out.println("multiTiers[" + i + "] = \"" +
                            jsString(frameData.getVisibleTier(i)) + "\";");
                }

                // tigerids was filled above under this same test; numtigerids is written even when
                // the list is empty, while tigerid (the first id) and the tigerids array are
                // written only when it has entries.
                if (sd.getTigerids() != null) {
                    out.println("var numtigerids = " + tigerids.size() + ";");
                    if (tigerids.size() > 0) {
                        out.println("var tigerid  = \"" + (String) tigerids.get(0) +
                                "\";");
                        out.println("var tigerids = [];");
                        for (i = 0; i < tigerids.size(); i++) {
                            out.println("tigerids[" + i + "] = \"" +
                                    (String) tigerids.get(i) + "\";");
                        }
                    }
                }

                out.println("//-->");
                out.println("</script>");

                // Top row
                out.println("<table border='0' cellspacing='0' cellpadding='0' width='100%'>");
                out.println("<tr>");
                out.println(
                        "<td width=\"62\"><img src=\"rsrc/lana_t.gif\" alt=\"\" width=\"49\" height=\"22\" border=\"0\" /></td>");
                out.println("<td>&nbsp;&nbsp;</td>");
                out.println("<td class=\"appname\" valign=\"middle\">ANNEX</td>");
                out.println("<td>&nbsp;&nbsp;&nbsp;&nbsp;</td>");
                // With a workspace configured, the link calls openWS with the key written in as a
                // bare literal; otherwise the link does nothing.
                if (showWorkspace) {
                	out.println("<td valign='middle'><a onclick=\"openWS(" + requestStr +
                        ");\" href='#' class='menulink'>Workspace</a></td>");
                } else {
                	out.println("<td valign='middle'><a href='#' class='menulink'>Workspace</a></td>");
                }
                out.println("<td>&nbsp;&nbsp;&nbsp;&nbsp;</td>");
                out.println("<td align='right' class='username' valign='middle' width='100%'>");
                out.println("user:&nbsp;" + userid + "&nbsp;&nbsp;&nbsp;&nbsp;");
                out.println(
                        "<a onClick=\"doLogout();return false;\" href=\"#\" class='menulink' style=\"cursor: pointer;\">logout</a></td>");
                out.println("</tr>");
                out.println("</table>");

                out.println("<div class=\"Page\" id=\"Page\">");

                // QuickTime or Applet
                out.println("<div id=\"leftSide\" style=\"position:relative;left:0px;top:0px;\">");

                out.println("<div id=\"moveHookBorder\" onmousedown=\"moveStart(event,'leftSide')\">");
                out.println("</div>");
                // Util.embedQT writes the media player markup for the session's media.
                Util.embedQT(out, sd);
                // extra info
                out.println("<div id=\"QTExtra\">");

                // Playback information
                out.println("<div class=\"row\">");
                out.println("<span class=\"selButtons\">");

                // Play selected
                out.println("<img align=\"middle\" id=\"playSelectionButton\" src=\"rsrc/PlaySelectionButton.gif\" onClick=\"playSelection()\">");

                out.println("&nbsp;&nbsp;");

                // Previous and next step buttons are shown only for local media.
                if (sd.getMediaType().equals("local")) {
                    out.println("<img align=\"middle\" class=\"spaceLM\" src=\"rsrc/PreviousButton.gif\" onClick=\"Mystep(-1)\">");
                    out.println("<img align=\"middle\" class=\"spaceLM\" src=\"rsrc/NextButton.gif\" onClick=\"Mystep(1)\">");
                }

                out.println("</span>");
                out.println("<span id=\"moviePos\">00:00:00.000</span>");
                out.println("</div>");

                // Selected timecodes
                String sel =
                    TimeFormatter.toString(frameData.getQtSelB());
                String sel_end =
                    TimeFormatter.toString(frameData.getQtSelE());

                out.print("<div class=\"selectionTimes\">");
                out.println("<span id=\"selectionInfo\">"+ sel + " - " + sel_end+"</span>");
                out.println("<span id=\"durationInfo\">00:00:00.000</span>");
                out.println("</div>");
                out.println("</div><!-- end of QTExtra -->");
                out.println("</div><!-- end of leftSide -->");

                out.println("<div id=\"rightSideMenu\" style=\"position:relative;left:0px;top:0px;\">");
                out.println("<div id=\"moveHook\" onmousedown=\"moveStart(event,'rightSideMenu')\"></div>");
                out.println("<div id=\"info_box\">");

                String wslabel = "[&nbsp;]";
                if (awi != null) {
                    wslabel = "[update]";
                }
                // With a known node id the row shows its file name and, when a workspace is
                // configured, the add-to-workspace label; the session message is appended in both
                // branches.
                if (sd.getNodeID() != null) {
                    out.print("<div class=\"tierRow\">File: " + AnnexUtil.getNameFor(sd.getNodeID()));
                    if (showWorkspace) {
                        out.println(" <span id=\"addtows\" onclick=\"addCurrentToWS();\">" +
                                    wslabel + "</span>");
                    }
                    out.println("&nbsp;" + sd.getMessage() + "</div>");
                } else {
                    out.print("<div class=\"tierRow\">");
                    out.println("&nbsp;" + sd.getMessage() + "</div>");
                }

                // Toolbar with view and font size choices and buttons
                out.println("<div class=\"tierRow\">");

                viewTypeList.output(out);
                fontSizeList.output(out);

                out.println(
                        "<img id=\"icon01\" onClick=\"toggleControls()\" align=\"middle\" src=\"rsrc/annex_controls.gif\">");
                // The media player toggle icon is left out for the msie user agent, and the
                // roll-up icon when there is no media.
                if (!sd.getUaType().equals("msie")) {
                    out.println(
                            "<img id=\"icon02\" onClick=\"toggleQTPlayer()\" align=\"middle\" src=\"rsrc/annex_media.gif\">");
                }
                if (!sd.getMediaType().equals("none")) {
                    out.println(
                            "<img id=\"icon03\" onClick=\"toggleRollUpDown()\" align=\"middle\" src=\"rsrc/annex_hideQT.gif\">");
                }
                out.println(
                        "<img align=\"middle\" id=\"export\" onClick=\"exportCSV()\" src=\"rsrc/annex_CSV.gif\">");
                out.print(
                        "<img align=\"middle\" id=\"button_info\" onClick=\"getInfo()\" src=\"rsrc/annex_info.gif\">");
                out.println("</div>");
                // end of Toolbar

                out.println("</div>");
                out.println("</div><!-- end of rightSideMenu -->");

                out.println("<div id=\"rightSideMenu1\" style=\"position:relative;left:0px;top:0px;\">");
                out.println("<div id=\"moveHook\" onmousedown=\"moveStart(event,'rightSideMenu1')\"></div>");
                out.println("<div class=\"tierRow\">");

                // All three tier lists are written in index order; the tiger list appears only
                // when sentence ids exist.
                for (i = 0; i < MAX_MTN; i++) {
                    mTierLists[i].output(out);
                }

                if (sd.getTigerids() != null) {
                    tigerList.output(out);
                }

                // Timeline navigation buttons pass tlCmd one command each: half, dbl, begin, left,
                // right, end, goto and gotosel.
                out.println("<div class=\"grafixNav\">");
                out.println(
                        "<img style=\"cursor:pointer;\" id=\"ctrl1\" src=\"rsrc/annex_zoom_in.gif\" onClick=\"tlCmd(this,'half')\">");
                out.println(
                        "<img style=\"cursor:pointer;\" id=\"ctrl2\" src=\"rsrc/annex_zoom_out.gif\" onClick=\"tlCmd(this,'dbl')\">");

                out.println("&nbsp;&nbsp;");

                out.println("&nbsp;&nbsp;");
                out.println(
                        "<img style=\"cursor:pointer;\" id=\"ctrl2b\" src=\"rsrc/annex_left_end.gif\" onClick=\"tlCmd(this,'begin')\">");
                out.println(
                        "<img style=\"cursor:pointer;\" id=\"ctrl3\" src=\"rsrc/annex_left_screen.gif\" onClick=\"tlCmd(this,'left')\">");
                out.println(
                        "<img style=\"cursor:pointer;\" id=\"ctrl4\" src=\"rsrc/annex_right_screen.gif\" onClick=\"tlCmd(this,'right')\">");
                out.println(
                        "<img style=\"cursor:pointer;\" id=\"ctrl4a\" src=\"rsrc/annex_right_end.gif\" onClick=\"tlCmd(this,'end')\">");

                out.println("&nbsp;&nbsp;");
                out.println(
                        "<img style=\"cursor:pointer;\" id=\"ctrl5\" src=\"rsrc/annex_sync.gif\" onClick=\"tlCmd(this,'goto')\">");
                out.println(
                        "<img style=\"cursor:pointer;\" id=\"ctrl5a\" src=\"rsrc/annex_showsel.gif\" onClick=\"tlCmd(this,'gotosel')\">");

                out.println("&nbsp;&nbsp;");
                String checked = "0";
                if (frameData.getShowGridTimes()) {
                    checked = "1";
                }
                out.println(
                        "<img style=\"cursor:pointer;\" id=\"gridtimesCB\" onClick=\"toggleGridTimes()\" src=\"rsrc/annex_timesD.gif\">");
                out.println("</div>"); // end of row with controls for grafix
                out.println("</div>"); // end of Trow with multtier stuff

                out.println("</div><!-- end of rightSideMenu1 -->");

                // Hidden, absolutely placed mini data frame, loaded with frame MDF, the nojs flag,
                // tier index 0, type init and the URL-encoded tier name.
                out.println(
                        "<div id=\"rightSideMenu3\" style=\"visibility:hidden;position:absolute;left:603px;top:158px;\">");
                out.println("<div id=\"moveHook\" onmousedown=\"moveStart(event,'rightSideMenu3')\"></div>");
                IFrame buffer =
                        new IFrame("miniDataFrame", "runGenerateIFHTML?tier=" + URLEncoder.encode(tiernameParam) + "&tieridx=0&type=" +
                                "init&frame=MDF&nojs&key=" + requestStr);
                buffer.setHeight(120);
                buffer.output(out);
                out.println("</div><!-- end of rightSideMenu3 -->");

                out.print("<div class=\"statusLine\">");
                // The status line iframe starts with an empty source and a height of 14.
                IFrame buffer2 = new IFrame("statusLine", "");
                buffer2.setHeight(14);
                buffer2.output(out);
                out.println("</div><!-- end of statusLine -->");

                out.println(
                        "<div id=\"restSide\" style=\"position:relative;left:0px;top:10px;\">");
                String tmp =
                        URLEncoder.encode(tiernameParam);

                // Main data frame URL; encodeRedirectURL may add the session id when cookies are
                // not used, and the frame height comes from FrameData's timeline height.
                String redirect = response.encodeRedirectURL("runGenerateIFHTML?tier=" + tmp +
                                                      "&tieridx=0&type=init&key=" +
                                                      requestStr);
                buffer =
                        new IFrame("dataFrame", redirect);
                        buffer.setHeight(frameData.getTlHeight());
                buffer.output(out);

                out.println("</div><!-- end of restSide -->");

                // Elapsed milliseconds since begin are written as an HTML comment.
                long generateTime = System.currentTimeMillis() - begin;
                out.println("<!-- " + generateTime + "ms -->\n");
                // Closes the Page div opened before the media area, then the body and html
                // elements.
                out.println("</div></body></html>"); // end of Page
            } else {
                // Reached for an unknown or invalidated key.
                response.sendRedirect("invalid.html");
            }
        }
    }

    // Process the HTTP Get request
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {
        // GET is handled exactly like POST, with the parameters taken from the query string.
        doPost(request, response);
    }

} // end of class
