<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>No access</title></head>
<body>
<p>You have no access to this resource.</p>
</body></html>
