<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList, java.util.Arrays" %><%
	// The page that starts a search: the top nodes of the domain (nodeid, one or more) go into the
	// session under a domain id not taken yet, where the search service's initCMD reads them; the
	// applet gets that id and the session's id, which it puts in the service's URL.
	String[] nodeIds = request.getParameterValues("nodeid");
	if (nodeIds == null) {
		response.sendError(HttpServletResponse.SC_BAD_REQUEST, "nodeid missing");
		return;
	}
	int domainId;
	synchronized (session) {
		domainId = 0;
		while (session.getAttribute("domainTopNodes" + domainId) != null) {
			domainId++;
		}
		session.setAttribute("domainTopNodes" + domainId, new ArrayList(Arrays.asList(nodeIds)));
	}
%><html><head><title>ANNEX Search</title></head>
<body>
<%-- The code base is the web application's root, which serves the applet's archive and where the
     applet opens the viewer (runLoader). --%>
<applet code="mpi.annex.search.SearchApplet" archive="SearchApplet.jar" codebase="<%= request.getContextPath() %>/" width="670" height="700">
<param name="sessionId" value="<%= session.getId() %>">
<param name="domainId" value="<%= domainId %>">
</applet>
</body></html>
