<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Session ended</title></head>
<body>
<p>Your session has ended. Open the transcription again from the search or its link.</p>
</body></html>
