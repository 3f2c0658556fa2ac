<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Not allowed</title></head>
<body><p>This request is not allowed.</p></body>
</html>
