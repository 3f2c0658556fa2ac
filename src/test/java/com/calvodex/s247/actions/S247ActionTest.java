/*
 * Runs S247Action and S247Util as Struts would, against one Site24x7Service on a free loopback
 * port that every test shares. Before each test the app is re-initialised for that service and the
 * properties file is deleted. Results are read from forward paths, session attributes,
 * S247Util.s247message and the file. Account creation runs in the background and is awaited by
 * polling the session for PROCESSFINISHED. Agent installation fails once the empty MSI beside the
 * file is removed.
 */
package com.calvodex.s247.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.s247.util.S247Util;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import s247stub.Site24x7Service;

/* The jobs of S247, through its handlers as Struts calls them, against the Site24x7 stand-in */
public class S247ActionTest {

    /**
     * Given to both the service and the app; the service refuses account creation and pack changes
     * whose resellerid differs.
     */
    private static final String RESELLER = "test-reseller";
    /**
     * The lines after apikey once report URLs are added: perf= with a responsetime URL and avail=
     * with an availability URL, each ending in the service's hex monitor id.
     */
    private static final String REPORT_LINES = "\\s+perf=http\\S+/responsetime/\\w+\\s+avail=http\\S+/availability/\\w+\\s*";
    private static final File propFile = new File(S247Util.site247filename);
    private static final File msi = new File(propFile.getParentFile(), "Site24x7WindowsAgent.msi");
    /**
     * Accounts live for the whole run, so each test signs up a different e-mail; a repeated one is
     * refused with code 1003.
     */
    private static Site24x7Service service;

    private MockHttpServletResponse response = new MockHttpServletResponse();
    private S247Action action = new S247Action();

    @BeforeClass
    public static void startService() throws Exception {
        service = new Site24x7Service(0, RESELLER);
        propFile.getParentFile().mkdirs();
        msi.createNewFile();
    }

    @AfterClass
    public static void stopService() throws Exception {
        service.stop();
    }

    @Before
    public void startApp() throws Exception {
        startApp("http://localhost:" + service.getPort());
        propFile.delete();
    }

    private static void startApp(String server) throws Exception {
        System.setProperty("SITE24X7_SERVER", server);
        System.setProperty("SITE24X7_RESELLERID", RESELLER);
        // Rerunning S247Util.initialise is what lets a test point the app at another server
        // through the system properties.
        new S247PlugIn().init(null, null);
    }

    private ActionForward call(MockHttpServletRequest request) throws Exception {
        ActionMapping mapping = new ActionMapping();
        // The request parameter named here picks the handler; AuthError is the only forward
        // registered, so every other asserted path is built by the action itself.
        mapping.setParameter("method");
        mapping.addForwardConfig(new ActionForward("AuthError", "/AuthError.jsp", false));
        return action.execute(mapping, null, request, response);
    }

    private static MockHttpServletRequest request(String httpMethod, String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest(httpMethod, "/setup/s247.do");
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        return request;
    }

    private static String captchaCookies() throws Exception {
        return (String) S247Util.getCaptchaImage(null, null, null, null).get("Cookies");
    }

    private static String wordFor(String cookies) {
        return service.wordFor(new JSONObject(cookies).getString("s247captcha"));
    }

    private static String newAccount(String email) throws Exception {
        String cookies = captchaCookies();
        URLConnection con = new URL("http://localhost:" + service.getPort() + "/api/json/account/create?resellerid=" + RESELLER
                                    + "&username=" + email + "&packname=FREE_RESELLER&secureWord=" + wordFor(cookies)).openConnection();
        // The service finds the word through this cookie and forgets it once used, so every
        // sign-up needs a fresh captcha.
        con.setRequestProperty("Cookie", "s247captcha=" + new JSONObject(cookies).getString("s247captcha"));
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String createProcess(String email, String word, String cookies) throws Exception {
        /* another user's progress request reaches the same action while this one is handled */
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/setup/s247.do") {
            @Override
            public String getParameter(String name) {
                if ("secureWord".equals(name)) {
                    try {
                        // This nested request has a session of its own, so what the outer session
                        // holds afterwards shows whether the two users' progress was kept apart.
                        call(request("GET", "method", "createProcess"));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.getParameter(name);
            }
        };
        request.setParameters(request("POST", "method", "createProcess", "email", email, "secureWord", word,
                                      "sessionid", URLEncoder.encode(cookies, "UTF-8")).getParameterMap());
        // The action answers at once with the start message while creation goes on, which is why
        // the session is polled below.
        assertEquals("/setup/s247-result.jsp?successmsg=s247.msg.start&fromAction=true",
                     call(request).getPath());
        HttpSession session = request.getSession();
        // Polls every 200 ms for up to 180000 ms (three minutes, about 900 checks) and fails the
        // test once the deadline passes; Thread.sleep is the loop's step.
        for (long end = System.currentTimeMillis() + 180000; !"true".equals(session.getAttribute("PROCESSFINISHED")); Thread.sleep(200)) {
            assertTrue("process not finished in time", System.currentTimeMillis() < end);
        }
        return (String) session.getAttribute("SUCCESSMSG");
    }

    private static String props() throws Exception {
        return new String(Files.readAllBytes(propFile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void captchaComesAsPngWithItsCookie() throws Exception {
        Hashtable props = S247Util.getCaptchaImage(null, null, null, null);
        // iVBORw0KGgo is the Base64 of the fixed PNG signature, so this checks that the data URL
        // holds a PNG.
        assertTrue(((String) props.get("imageString")).startsWith("data:image/png;base64,iVBORw0KGgo"));
        assertTrue(wordFor((String) props.get("Cookies")).matches("\\d{5}"));
        assertEquals("display:none", props.get("proxyNeeded"));

        // Once the file holds an apikey, no captcha is offered and the table comes back empty.
        Files.write(propFile.toPath(), "apikey=k".getBytes());
        assertTrue(S247Util.getCaptchaImage(null, null, null, null).isEmpty());
    }

    @Test
    public void captchaWithServerUnreachableHidesEmailBox() throws Exception {
        // Binding port 0 and closing at once leaves a port nothing listens on, unless it is reused
        // before the app connects.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        startApp("http://localhost:" + closedPort);
        Hashtable props = S247Util.getCaptchaImage(null, null, null, null);
        assertEquals("false", props.get("showEmailTextbox"));
        assertNull(props.get("imageString"));
    }

    @Test
    public void captchaThroughProxy() throws Exception {
        // The reserved .invalid domain never resolves, so the image can only come through the
        // proxy given next, which is the service taking an absolute URL.
        startApp("http://site24x7.invalid");
        Hashtable props = S247Util.getCaptchaImage("localhost", String.valueOf(service.getPort()), null, null);
        assertTrue(((String) props.get("imageString")).startsWith("data:image/png;base64,"));
    }

    @Test
    public void createAccountInstallsAgentAndWritesProperties() throws Exception {
        String cookies = captchaCookies();
        assertEquals("s247.msg.agent.installed", createProcess("new@example.com", wordFor(cookies), cookies));
        assertTrue(props(), props().matches("apikey=\\w+" + REPORT_LINES));
    }

    @Test
    public void createAccountWithWrongWordEndsWithServiceMessage() throws Exception {
        String cookies = captchaCookies();
        // A leading x guarantees a wrong word; the service's refusal text becomes the message and
        // no file is written.
        assertEquals("The word does not match the image", createProcess("wrong@example.com", "x" + wordFor(cookies), cookies));
        assertFalse(propFile.exists());
    }

    @Test
    public void progressCarriesSessionMessage() throws Exception {
        MockHttpServletRequest request = request("GET", "method", "createProcess");
        // The forward echoes SUCCESSMSG from the session and adds processFinished=true once
        // PROCESSFINISHED is "true".
        request.getSession().setAttribute("SUCCESSMSG", "s247.msg.agent.init");
        assertEquals("/setup/s247-result.jsp?successmsg=s247.msg.agent.init&fromAction=true", call(request).getPath());
        request.getSession().setAttribute("PROCESSFINISHED", "true");
        assertEquals("/setup/s247-result.jsp?successmsg=s247.msg.agent.init&fromAction=true&processFinished=true", call(request).getPath());
    }

    @Test
    public void checkForProcessFinished() throws Exception {
        assertEquals("/AuthError.jsp", call(request("GET", "method", "checkForProcessFinished")).getPath());
        assertEquals(400, response.getStatus());

        // With no properties file the process is reported as unfinished; with an apikey in the
        // file, as finished.
        assertEquals("/setup/s247-result.jsp?successmsg=s247.msg.initiate&fromAction=true&processFinished=false",
                     call(request("POST", "method", "checkForProcessFinished", "ftime", "1")).getPath());
        Files.write(propFile.toPath(), "apikey=k".getBytes());
        assertEquals("/setup/s247-result.jsp?successmsg=Site24x7WindowsAgent has been installed successfully&fromAction=true&processFinished=true",
                     call(request("POST", "method", "checkForProcessFinished")).getPath());
    }

    @Test
    public void installAgentForExistingAccount() throws Exception {
        String key = newAccount("existing@example.com");
        // This handler finishes before returning, so the forward already says finished and
        // closeTab, and its message lands in the static S247Util.s247message.
        assertEquals("/setup/s247-result.jsp?successmsg=s247.acc.complete&fromAction=true&processFinished=true&closeTab=true",
                     call(request("GET", "method", "s247AgentInstallationProcess", "apikey", key)).getPath());
        assertTrue(props(), props().matches("apikey=" + key + REPORT_LINES));
        assertEquals("s247.msg.agent.installed", S247Util.s247message);

        // Without the MSI the installation fails and its error goes into s247message; finally
        // restores the file for later tests.
        msi.delete();
        try {
            call(request("GET", "method", "s247AgentInstallationProcess", "apikey", key));
        } finally {
            msi.createNewFile();
        }
        assertEquals("Agent Installation message ::This installation package could not be opened: Site24x7WindowsAgent.msi", S247Util.s247message);
    }

    @Test
    public void downgradeRewritesPropertiesOnlyForKnownKey() throws Exception {
        String key = newAccount("downgrade@example.com");
        Files.write(propFile.toPath(), "apikey=old\nperf=p\n".getBytes());
        // An unknown key, which the service refuses, leaves the file untouched; a known key
        // rewrites it to the apikey line alone, without report lines or trailing newline.
        call(request("GET", "method", "deleteProcess", "userapikey", "unknown"));
        assertEquals("apikey=old\nperf=p\n", props());
        call(request("GET", "method", "deleteProcess", "userapikey", key));
        assertEquals("apikey=" + key, props());
    }

    @Test
    public void appendAvailPerfUrlAppendsReportLines() throws Exception {
        String key = newAccount("append@example.com");
        Files.write(propFile.toPath(), ("apikey=" + key).getBytes());
        S247Util.appendAvailPerfUrl(key, null, null, null, null);
        assertTrue(props(), props().matches("apikey=" + key + REPORT_LINES));
    }
}
