<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.s247.util.S247Util, java.net.URLEncoder, java.util.Hashtable" %>
<%!
    static String attr(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
%>
<%
    String pserver = request.getParameter("pserver");
    String pport = request.getParameter("pport");
    String puser = request.getParameter("puser");
    String ppwd = request.getParameter("ppwd");
    Hashtable props = S247Util.getCaptchaImage(pserver, pport, puser, ppwd);
    String cookies = (String) props.get("Cookies");
%>
<html>
<head><title>Site24x7 set-up</title></head>
<body>
<%-- without a captcha, the form asks for the page again, through the proxy given --%>
<form method="post" action="<%= props.get("imageString") != null ? "s247.do" : "s247.jsp" %>">
    <input type="hidden" name="method" value="createProcess">
    <input type="hidden" name="sessionid" value="<%= cookies == null ? "" : URLEncoder.encode(cookies, "UTF-8") %>">
<% if (!"false".equals(props.get("showEmailTextbox"))) { %>
    <p>E-mail <input type="text" name="email"></p>
<% } %>
<% if (props.get("imageString") != null) { %>
    <div style="<%= attr(props.get("proxyCorrect")) %>">
        <img src="<%= props.get("imageString") %>" alt="captcha">
        <p>Word in the picture <input type="text" name="secureWord"></p>
    </div>
<% } %>
    <div style="<%= attr(props.get("proxyNeeded")) %>">
        <p>Proxy server <input type="text" name="pserver" value="<%= attr(pserver) %>">
           port <input type="text" name="pport" value="<%= attr(pport) %>">
           user <input type="text" name="puser" value="<%= attr(puser) %>">
           password <input type="password" name="ppwd" value="<%= attr(ppwd) %>"></p>
    </div>
    <input type="submit" value="Create account">
</form>
</body>
</html>
