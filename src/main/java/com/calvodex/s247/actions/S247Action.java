/*
 * Struts dispatch handlers that drive an agent setup flow through S247Util and report progress on
 * one result page. createProcess gathers proxy settings and form input into a Properties, starts a
 * background task with it and picks a forward from two session flags, SUCCESSMSG and
 * PROCESSFINISHED. deleteProcess hands proxy settings and an API key to S247Util, and
 * s247AgentInstallationProcess runs the install. checkForProcessFinished reads the static
 * S247Util.s247message, which the install handler and its own ftime branch overwrite, and whether
 * S247Util's properties file exists.
 */
package com.calvodex.s247.actions;

import com.calvodex.s247.util.S247Util;

import java.net.URLDecoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class S247Action extends DispatchAction {

    private static Logger logger = Logger.getLogger(S247Action.class.getName());

    public ActionForward createProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties prop = new Properties();
        String pserver = request.getParameter("pserver");
        String pport = request.getParameter("pport");
        String puser = request.getParameter("puser");
        String ppwd = request.getParameter("ppwd");
        // Proxy entries are added only when a server name is given; Properties rejects null
        // values, so a missing pport here makes put throw NullPointerException.
        if (pserver != null && pserver.length() > 0) {
            prop.put("PROXYSERVER", pserver);
            prop.put("PROXYPORT", pport);
            // Credentials are stored only as a pair; if either is blank, neither is stored.
            if (puser != null && puser.length() > 0 && ppwd != null && ppwd.length() > 0) {
                prop.put("PROXYUSERNAME", puser);
                prop.put("PROXYPASSWORD", ppwd);
            }
        }
        HttpSession session = request.getSession();
        // These values, read before any clearing, decide the forward when no email parameter is
        // sent.
        String successmsg = (String) session.getAttribute("SUCCESSMSG");
        String processfinished = (String) session.getAttribute("PROCESSFINISHED");
        String email = request.getParameter("email");
        // An email parameter starts a new run, so old session flags are removed first and the
        // forward reflects only this run.
        if (email != null) {
            if(request.getSession().getAttribute("SUCCESSMSG") != null){
                request.getSession().removeAttribute("SUCCESSMSG");
                successmsg = null;
            }
            if(request.getSession().getAttribute("PROCESSFINISHED") != null){
                request.getSession().removeAttribute("PROCESSFINISHED");
                processfinished = null;
            }
            session = request.getSession(true);
            String secureWord = request.getParameter("secureWord");
            String cookies = request.getParameter("sessionid");
            // The single-argument decode uses the platform default charset, and a missing
            // sessionid parameter makes it throw NullPointerException.
            cookies = URLDecoder.decode(cookies);
            prop.put("cookies",cookies);
            prop.put("RESELLERID", S247Util.resellerid);
            prop.put("EMAILID", email);
            prop.put("secureWord", secureWord);
            // The HttpSession object itself is placed in the properties handed to the task.
            prop.put("session", session);
            logger.log(Level.INFO, "Secure Word received :: "+(secureWord != null));
            // After this, successmsg is "s247.msg.start" and processfinished is null, so the
            // forward takes the middle branch, without processFinished.
            request.getSession().setAttribute("SUCCESSMSG", "s247.msg.start");
            successmsg = (String)session.getAttribute("SUCCESSMSG");
            S247Util.Site24x7AgentTask task = new S247Util.Site24x7AgentTask(prop);
            task.start();
        }
        // With neither flag set, the last branch runs and successmsg is appended as the text
        // "null".
        String forwardurl = processfinished != null && successmsg != null ? "/setup/s247-result.jsp?successmsg="+successmsg+"&fromAction=true&processFinished=true" : processfinished == null && successmsg != null ? "/setup/s247-result.jsp?successmsg="+successmsg+"&fromAction=true" : "/setup/s247-result.jsp?successmsg="+successmsg+"&fromAction=true&processFinished=true";
        logger.log(Level.INFO, "Forward Url :: "+forwardurl);
        return new ActionForward(forwardurl);
    }

    public ActionForward deleteProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pserver = request.getParameter("pserver");
        String pport = request.getParameter("pport");
        String puser = request.getParameter("puser");
        String ppwd = request.getParameter("ppwd");
        String customerAPIKey = request.getParameter("userapikey");
        S247Util.downgradeAccountandUninstallAgent(customerAPIKey, pserver, pport, puser, ppwd);
        // Returning null tells Struts that no forward follows.
        return null;
    }

    public ActionForward s247AgentInstallationProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String apikey = request.getParameter("apikey");
        try {
            // The message is set before the install starts, so checkForProcessFinished shows it
            // while the properties file is still absent.
            S247Util.s247message = "s247.msg.acc.finished";
            S247Util.installAgentProgress(apikey);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception occured while perform s247AgentInstallationProcess :: "+t.getMessage());
            t.printStackTrace();
        }
        String forwardurl = "/setup/s247-result.jsp?successmsg=s247.acc.complete&fromAction=true&processFinished=true&closeTab=true";
        logger.log(Level.INFO, "Forward Url :: "+forwardurl);
        return new ActionForward(forwardurl);
    }

    public ActionForward checkForProcessFinished(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only POST is accepted; other methods get a 400 status and the mapping's AuthError
        // forward.
        if (!"post".equalsIgnoreCase(request.getMethod())) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return mapping.findForward("AuthError");
        }
        String ftime = request.getParameter("ftime");
        // ftime resets the static message, which is shared by every request, not held per session.
        if (ftime != null) {
            S247Util.s247message = "s247.msg.initiate";
        }
        String forwardurl = "/setup/s247-result.jsp?successmsg=Site24x7WindowsAgent has been installed successfully&fromAction=true&processFinished=true";
        // While the properties file is missing, the page shows the current shared message with
        // processFinished=false.
        if (!S247Util.isS247PropFileExist()) {
            forwardurl = "/setup/s247-result.jsp?successmsg="+S247Util.s247message+"&fromAction=true&processFinished=false";
        }
        return new ActionForward(forwardurl);
    }
}
