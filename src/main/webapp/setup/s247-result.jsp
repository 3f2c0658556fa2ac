<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle" %>
<%
    String msg = String.valueOf(request.getParameter("successmsg"));
    ResourceBundle texts = ResourceBundle.getBundle("S247Resources");
    if (texts.containsKey(msg)) {
        msg = texts.getString(msg);
    }
%>
<html>
<head><title>Site24x7 set-up</title></head>
<body>
<p><%= msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") %></p>
<% if (!"true".equals(request.getParameter("processFinished"))) { %>
<form method="post" action="s247.do">
    <input type="hidden" name="method" value="checkForProcessFinished">
    <input type="submit" value="Check progress">
</form>
<% } %>
</body>
</html>
