<%--
  Stand-in for the archive's sign-in: the container has signed the user in (BASIC, realm in
  stubs/realm.properties); the viewer knows the user by the session's "userid". Back to the viewer
  with the query it was opened with.
--%><%
	session.setAttribute("userid", request.getRemoteUser());
	String query = request.getQueryString();
	response.sendRedirect(request.getContextPath() + "/runLoader" + (query == null ? "" : "?" + query));
%>
