/*
 * Sets up a remote monitoring account and its Windows agent for the local host, and keeps a small
 * properties file describing the result. Every HTTP call goes through setProxy, so each request
 * can use an optional HTTP proxy. Responses come back as single-line strings, or null after a
 * logged failure. The static fields are shared by all callers: initialise() replaces the server
 * URL and reseller id. The file path, installer name and the polled s247message are also shared
 * this way. Typical flow: getCaptchaImage returns session cookies, then Site24x7AgentTask creates
 * the account, runs the installer, and writes the API key and report URLs to the file.
 */
package com.calvodex.s247.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class S247Util
{
    private static Logger logger                  = Logger.getLogger(S247Util.class.getName());
    /**
     * Base URL that every API path is appended to; initialise() overwrites it from global
     * configuration, so calls made before initialise() go to this default.
     */
    private static String site24x7server          = "https://monitoring-server.example";
    /**
     * Sent as the resellerid query parameter by downgradeAccountandUninstallAgent;
     * Site24x7AgentTask uses its own value from the task properties instead.
     */
    public static String  resellerid              = "RESELLER_ID_PLACEHOLDER"; // default reseller id, replaced in initialise()
    /**
     * Resolved once when the class loads; every path built below is relative to this directory.
     */
    private static String currentDir              = ResourcesUtil.getUserDir();
    /**
     * The file lives in a site24x7 directory next to the user dir. Its existence is the marker
     * that setup already finished: getCaptchaImage and both post-install steps skip their work
     * when it is present.
     */
    public static String site247filename          = S247Util.currentDir + File.separator + ".." + File.separator + "site24x7"
                                                    + File.separator + "site24x7.properties";
    /**
     * Relative name, resolved by msiexec against the working directory each ProcessBuilder sets to
     * the site24x7 directory.
     */
    private static String installfile              = "Site24x7WindowsAgent.msi";
    /**
     * Progress text for installAgentProgress, holding either a message key or literal text; static
     * and public so callers can poll it while the install thread runs.
     */
    public static String s247message              = "s247.msg.initiate";
  
    /**
     * Instance method that writes static fields, so its effect is seen by every caller in the JVM;
     * both values are read with the same second lookup argument.
     */
    public void initialise() throws Exception
    {
		site24x7server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_SERVER", "S24X7");
		resellerid = GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_RESELLERID", "S24X7");

        logger.log(Level.INFO, "after S247Util initialize..--->" + site24x7server + resellerid);
    }
    
    /**
     * String.valueOf turns a null value into the four letters "null" instead of throwing, so a
     * missing value is sent as that word; for example "a b&c" becomes "a+b%26c".
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException
    {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
    
    /**
     * Returns Proxy.NO_PROXY unless pserver is non-null and not the literal text "null", so form
     * values of "null" mean a direct connection. pport must then parse as an int, or
     * NumberFormatException is thrown to the caller.
     */
    public static Proxy setProxy(String pserver,String pport, String puser,String pwd){
      /**
       * Setting by default no proxy host.
       *  **/
      Proxy proxy = Proxy.NO_PROXY;
      if(pserver != null && !"null".equals(pserver))
      {
        SocketAddress sockAddress   = new InetSocketAddress(pserver,Integer.parseInt(pport));
        proxy                       = new Proxy(Proxy.Type.HTTP, sockAddress);
        
        /* if proxy username and password  needed */
        if(puser != null && pwd != null){
           
          // Authenticator.setDefault is JVM-wide: the credentials answer proxy and server
          // challenges for every connection in the process until another default is set.
          Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
              return new PasswordAuthentication(puser,pwd.toCharArray());
            }
          });
        }
      }
      return proxy;
    }
    
    /**
     * Sends a request to server + urlPath through setProxy's proxy and returns the body with line
     * breaks removed. On any failure it logs and returns null, so callers must expect null; only
     * an IOException from close() can propagate.
     */
    private static String urlConn(String server, String urlPath,String pserver,String pport, String puser,String pwd) throws Exception{
        BufferedReader bis  = null;
        String content      = null; 
        String url          = server + urlPath;

        try
        {                     
          Proxy proxy     = setProxy(pserver,pport,puser,pwd);
          URLConnection con  = new URL(url).openConnection(proxy);
                  
          con.setDoOutput(true);
          con.setDoInput(true);
          con.setUseCaches(false);
          // Connect timeout is 3 * 60 * 1000 = 180000 ms; no read timeout is set, so a server that
          // accepts but never answers blocks the caller.
          con.setConnectTimeout(3 * 60 * 1000);
          // getInputStream sends the request; an HTTP status of 400 or above makes
          // HttpURLConnection throw IOException here, which the catch below turns into a null
          // result.
          bis        = new BufferedReader(new InputStreamReader(con.getInputStream()));
          
          String line      = null;
          StringBuilder sb = new StringBuilder();
          // readLine drops line terminators, so a multi-line body is joined into one string; this
          // suits the JSON bodies parsed by callers.
          while ((line = bis.readLine()) != null)
          {
            sb.append(line);
          }
          content = sb.toString();
        }
        catch (Throwable t)
        {
          logger.log(Level.SEVERE, "Exception occured while creating connection for :: " + url + ":: Error message::" + t.getMessage());
          t.printStackTrace();
        }
        finally
        {
          if (bis != null)
            bis.close();
        }
        return content;
    }
    
    public static boolean isS247PropFileExist()
    {
      return new File(site247filename).exists();
    }
    
    /**
     * Looks up the server monitor whose HOSTNAME key equals this machine's host name and appends
     * its report URLs to the properties file. FileWriter in append mode creates the file if it is
     * absent.
     */
    public static void appendAvailPerfUrl(String customerAPIKey,String pserver,String pport, String puser,String ppwd) throws Exception{
       BufferedWriter bw = null;
       try
       {
          File site247file          = new File(site247filename);
          String urlPath            = "/api/json/listmonitors?apikey=" + encodeParam(customerAPIKey) + "&type=SERVER" + "&uniq_key=HOSTNAME" + "&uniq_val=" + encodeParam(InetAddress.getLocalHost().getHostName());
          String listofmonitors     = urlConn(site24x7server , urlPath,pserver,pport,puser,ppwd);
    
          // The writer is opened before the response is parsed. A null or malformed listofmonitors
          // still creates or opens the file, and the JSONArray constructor then throws into the
          // catch, adding nothing.
          bw             = new BufferedWriter(new FileWriter(site247file.getAbsoluteFile(),true));
          JSONArray json = new JSONArray(listofmonitors);
          
          // Expects a JSON array whose element at index 1 holds a "monitor" array; only the first
          // monitor is used. For [x,
          // {"monitor":[{"responsetimereport":"R","availabilityreport":"A"}]}] it writes a
          // newline, "perf=R" and "avail=A". org.json's isNull also returns true for an index past
          // the end, so a one-element array writes nothing.
          if(json != null && !json.isNull(1))
          {
            // The leading newline separates the new lines from the existing last line, because the
            // apikey line is written without a trailing line break.
            bw.newLine();
            JSONObject jobj  = json.getJSONObject(1);
            JSONArray jarr   = (JSONArray) jobj.get("monitor");
            JSONObject item  = jarr.getJSONObject(0);
            String resurl    = "perf="+item.getString("responsetimereport");
            String availurl  = "avail="+item.getString("availabilityreport");
            bw.write(resurl);
            bw.newLine();
            bw.write(availurl);
            bw.newLine();
          }
        }
        catch(Throwable t){
          logger.log(Level.SEVERE,"Exception occured while writing site24x7 property file :: "+t.getMessage());    
          t.printStackTrace();
        }
        finally
        {
          if (bw != null)
            bw.close();
        }
    }
    
    /**
     * Asks the service to move the customer's account to the FREE_RESELLER pack. If the reply
     * contains "success" in any case, it rewrites the properties file to the apikey line alone and
     * starts a background uninstall. The method returns without waiting for msiexec.
     */
    public static void downgradeAccountandUninstallAgent(String customerAPIKey,String pserver,String pport, String puser,String ppwd) throws Exception{
      BufferedWriter bw  = null;
      try
      {
        File site247file      = new File(site247filename);
        String urlPath        = "/api/json/account/changepack?resellerid="+ encodeParam(resellerid) + "&packname=FREE_RESELLER&userapikey=" + encodeParam(customerAPIKey);
        String result         = urlConn(site24x7server , urlPath,pserver,pport,puser,ppwd);
        logger.log(Level.INFO, "Inside method downgrade site24x7.com account and uninstall of Site24x7WindowsAgent ::"+site24x7server+" :: result ::"+result);        
        // When urlConn returned null this call throws, and the outer catch logs it, so the file is
        // left unchanged and no uninstall starts.
        if(result.toLowerCase().contains("success"))
        {
          logger.log(Level.INFO, "Inside success");
          // Append flag false truncates the file, dropping any perf and avail lines written
          // earlier.
          bw          = new BufferedWriter(new FileWriter(site247file.getAbsoluteFile(),false));
          String content= "apikey=" + customerAPIKey;
          bw.write(content);
          // Runs msiexec /uninstall on the installer in quiet mode (/qn) from the site24x7
          // directory, then logs the exit status and any error output.
          Thread uninstallAgent = new Thread(){
            public void run(){
              try
              {
                logger.log(Level.INFO, "Inside thread");
                String workingDir   = currentDir + File.separator + ".." + File.separator + "site24x7";
                List<String> cmdargs= new LinkedList<String>();
                cmdargs.add("msiexec.exe");
                cmdargs.add("/uninstall");
                cmdargs.add(installfile);
                cmdargs.add("/qn");
                
                String[] command    = cmdargs.toArray(new String[cmdargs.size()]);
                
                ProcessBuilder pb   = new ProcessBuilder(command);  
                pb.directory(new File(workingDir));
                Process p           = pb.start();
                // Error output is read only after the process exits; all of it is concatenated
                // into one log entry.
                int exitstatus      = p.waitFor();
                
                /* Displaying errors, If error occured during uninstall */
                BufferedReader br   = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                String line         = null;
                StringBuilder sb    = new StringBuilder();
                while((line = br.readLine()) != null){
                  sb.append(line);
                }
                logger.log(Level.INFO,"Uninstallation of Site24x7WindowsAgent :: Exit status :: "+ exitstatus + " result :: " +sb);
                // The process has already exited, so destroy() only releases its resources.
                p.destroy();
                
              }
              catch(Throwable t){
                logger.log(Level.SEVERE, "Exception occured while uninstalling Site24x7WindowsAgent :: "+t.getMessage());  
                t.printStackTrace();
              }
            }
          };
          uninstallAgent.start();
        }
      }
      catch(Throwable t){
        logger.log(Level.SEVERE,"Exception occured while downgrade account in site24x7.com :: "+t.getMessage());
        t.printStackTrace();
      }
      finally
      {
        if (bw != null)
          bw.close();
      }
    }
    
    /**
     * Returns an empty table when the properties file exists. Otherwise it returns "Cookies" (a
     * JSON string of the response cookies), "imageString" (a data URI), and the display-style
     * values "proxyCorrect" and "proxyNeeded". Site24x7AgentTask later reads the cookies under its
     * "cookies" key.
     */
    public static Hashtable getCaptchaImage(String pserver,String pport, String puser,String ppwd) throws IOException{
    
      InputStream is                            = null;
      ByteArrayOutputStream baos                = null;
      HttpURLConnection icon                    = null;
      Hashtable<String, Object> props                 = new Hashtable<String, Object>();
      try
      {
        if(!S247Util.isS247PropFileExist())
        {
          // The current time as ct makes each image URL unique.
          String imageurl = site24x7server + "/getImage?r=AN&ct=" + System.currentTimeMillis();
         
          Proxy proxy     = setProxy(pserver,pport,puser,ppwd);
          icon            = (HttpURLConnection)new URL(imageurl).openConnection(proxy);
          
          icon.setDoOutput(true);
          icon.setDoInput(true);
          icon.setUseCaches(false);
          icon.setConnectTimeout(3 * 60 * 1000);
          // getResponseCode sends the request so that the response headers are available before
          // the body is read.
          icon.getResponseCode();
          
          Map<String,List<String>> headerField  = icon.getHeaderFields();
          List<String> cookies                  = headerField.get("Set-Cookie");      
          
          JSONObject cjson  = new JSONObject();
          for(String c:cookies)
          {
            // Name is the text before the first '=', and value runs from after it up to the last
            // ';'. For example, "sid=xyz; Path=/" gives name sid and value xyz.
            String cookieName       = c.substring(0,c.indexOf("="));  
            String cookieValue      = c.substring(c.indexOf('=')+1,c.lastIndexOf(';'));   
            // A later cookie with the same name replaces the earlier one in the JSON object.
            cjson.put(cookieName, cookieValue);
          }
          props.put("Cookies", cjson.toString());
          is      = icon.getInputStream();
          baos    = new ByteArrayOutputStream();
          
          // Reads the body in chunks of up to 16384 bytes until read returns -1, collecting every
          // byte in memory.
          byte[] data     = new byte[16384];
          
          int nRead;
          while ((nRead = is.read(data, 0, data.length)) != -1)
          {
            baos.write(data, 0, nRead);
          }
          // The data URI always declares image/png, whatever content type the server sent.
          props.put("imageString", "data:image/png;base64," + DatatypeConverter.printBase64Binary(baos.toByteArray()));
          // On success the proxy prompt is hidden (display:none) and the "proxy correct" element
          // is shown (empty style).
          props.put("proxyCorrect","");
          props.put("proxyNeeded","display:none");
        }
      }
      catch (Throwable e)
      {
        String errorMessage = e.getMessage();
        logger.log(Level.SEVERE, "Exception while getting captcha image from Site24x7.com ::" + errorMessage);
        
        // Only a "Connection timed out" message switches the styles to show the proxy prompt.
        // Other failures set neither key; every failure sets showEmailTextbox to "false".
        if(errorMessage != null && errorMessage.contains("Connection timed out"))
        {
          props.put("proxyNeeded","");
          props.put("proxyCorrect","display:none");
        }
        
        props.put("showEmailTextbox","false");
        e.printStackTrace();
      }
      finally
      {
          if (is != null)
            is.close();
          if (baos != null)
              baos.close();
      }
      return props;
    }
    
    /**
     * Background thread that creates the account, installs the agent with the returned API key,
     * then writes the properties file, reporting progress through session attributes. SUCCESSMSG
     * holds a message key or literal text, and PROCESSFINISHED is set to "true" when no further
     * steps will run. The properties must contain the HttpSession under "session".
     */
    public static class Site24x7AgentTask extends Thread
    {
      /**
       * The constructor replaces this initial object with the caller's Properties.
       */
      Properties prop    = new Properties();
      HttpSession session= null;
      /**
       * Initial value, published to the session as the first step of run(); the inner install
       * thread also writes this field.
       */
      String successMessage = "s247.msg.start";
      public Site24x7AgentTask(Properties prop)
      {
        this.prop = prop;
        session   = (HttpSession)prop.get("session");
      }
              
      /**
       * Same request logic as createUrlConnection, but it takes a full URL, and on failure it also
       * writes the error text into SUCCESSMSG before returning null.
       */
      private String createUrlCon(String url,String pserver,String pport, String puser,String pwd, String cookies) throws Exception{
          BufferedReader bis  = null;
          String content      = null;
          try
          {
            Proxy proxy     = S247Util.setProxy(pserver,pport,puser,pwd);
            URLConnection con  = new URL(url).openConnection(proxy);
            
            /* Setting cookies received in captcha request && adding to request info */
            if(cookies != null)
            {
              // cookies is the JSON string from getCaptchaImage; each pair becomes "name=value;",
              // so {"sid":"xyz"} is sent as "Cookie: sid=xyz;".
              JSONObject cookiesjson  = new JSONObject(cookies);              
              Iterator<String> itr    = cookiesjson.keys();
              String setcookie        = "";
              while(itr.hasNext())
              {
                String key            = itr.next();
                setcookie             = setcookie + key + "=" + cookiesjson.get(key) + ";";
              }
              con.setRequestProperty("Cookie", setcookie);
            }
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(3 * 60 * 1000);
            con.connect();
            
            bis = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line      = null;
            StringBuilder sb = new StringBuilder();
            while ((line = bis.readLine()) != null)
            {
              sb.append(line);
            }
            content = sb.toString();
          }
          catch (Throwable t)
          {
            logger.log(Level.SEVERE, "Exception occured while creating connection for :: " + url + ":: Error message::" + t.getMessage());
            successMessage = "Account creation initiated failed due to ::"+t.getMessage();
            session.setAttribute("SUCCESSMSG", successMessage);
            t.printStackTrace();
          }
          finally
          {
            if (bis != null)
              bis.close();
          }
          return content;
      }    
    
      /**
       * Runs the steps in order: create the account, start msiexec, wait, then write the
       * properties file. Each step has its own catch so a failure is reported in SUCCESSMSG, and
       * every path ends by setting PROCESSFINISHED.
       */
      public void run()
      {
        try{          
          logger.log(Level.INFO, "Input properties for making connection with site24x7::"+prop.keySet());
          session.setAttribute("SUCCESSMSG", successMessage);
          // This local shadows the static resellerid, so account creation uses the value passed in
          // the task properties.
          String resellerid               = (String)prop.get("RESELLERID");
          String username                 = (String)prop.get("EMAILID");
          String pserver                  = (String)prop.get("PROXYSERVER");
          String pport                    = (String)prop.get("PROXYPORT");
          String pusername                = (String)prop.get("PROXYUSERNAME");
          String ppwd                     = (String)prop.get("PROXYPASSWORD");
          String secureWord               = (String)prop.get("secureWord");
          String cookies                  = (String)prop.get("cookies");
          
          String apiuri            = "/api/json/account/create";
          // Pack name, time zone and language are literal in the URL; only resellerid, username
          // and secureWord pass through encodeParam.
          String url               = site24x7server + apiuri + "?resellerid="+S247Util.encodeParam(resellerid)+"&username=" + S247Util.encodeParam(username) + "&packname=FREE_RESELLER&tz=GMT+5.30&cc=en"+"&secureWord="+S247Util.encodeParam(secureWord);
         
          String customerAPIKey    = null;
          List<String> cmdargs     = new LinkedList<String>();
          
          // The installer command is built before the account exists; the API key and /qn are
          // appended only once the account call succeeds.
          cmdargs.add("msiexec.exe");
          cmdargs.add("/i");
          cmdargs.add(installfile);          
          try
          {
            // Only a null pserver skips the proxy options here, while setProxy also treats the
            // text "null" as no proxy.
            if(pserver!=null)
            {
              cmdargs.add("ENABLEPROXY=yes");
              cmdargs.add("ProxyServerName="+pserver+":"+pport);
              cmdargs.add("ProxyUserName="+pusername);
              cmdargs.add("ProxyPassword="+ppwd);
            }
            successMessage  = "s247.msg.initiate";
            session.setAttribute("SUCCESSMSG", successMessage);
            // The response body itself is treated as the new account's API key unless it contains
            // "error" or is empty.
            customerAPIKey    = createUrlCon(url,pserver,pport,pusername,ppwd,cookies);
            if(customerAPIKey.toLowerCase().contains("error")){
              // Takes the text from just after message": up to the last "}}}" and strips quotes.
              // For {"e":{"x":{"message":"Bad word"}}}, the substring is "Bad word" with its
              // quotes, and the result is Bad word.
              successMessage  = customerAPIKey.substring(customerAPIKey.indexOf("message\":") + 9,customerAPIKey.lastIndexOf("}}}"));
              successMessage      = successMessage.replaceAll("\"", "");
              // Setting PROCESSFINISHED in the failure branches tells pollers nothing more will
              // happen; the success branch leaves it unset because installation follows.
              session.setAttribute("PROCESSFINISHED", "true");
            }
            else if(customerAPIKey.length() <= 0){
              session.setAttribute("PROCESSFINISHED", "true");
              successMessage = "Account created failed for user :: "+username;
            }
            else
            {
              successMessage = "Account created successfully for E-mail :: "+username;  
            }
            session.setAttribute("SUCCESSMSG",successMessage);
          }
          catch (Throwable t)
          {
            logger.log(Level.SEVERE, "Exception occured while creating account for :: " + username+ ":: Error message::" + t.getMessage());
            successMessage  = "Account creation initiated failed due to ::"+t.getMessage();
            session.setAttribute("SUCCESSMSG",successMessage);
            t.printStackTrace();
          }
          
          try
          {
            // Installation runs only for a non-empty key that contains neither "response" nor
            // "error" in any case; otherwise run goes straight to its final PROCESSFINISHED.
            if(customerAPIKey != null && customerAPIKey.length() > 0 && !customerAPIKey.contains("response") && !customerAPIKey.toLowerCase().contains("error"))
            {
              String workingDir   = currentDir + File.separator + ".." + File.separator + "site24x7";
              // EDITA1 is the installer property that carries the API key; /qn runs msiexec
              // without a user interface.
              cmdargs.add("EDITA1=" + customerAPIKey);
              cmdargs.add("/qn");
             
              final String[] command      = cmdargs.toArray(new String[cmdargs.size()]);
              successMessage              = "s247.msg.agent.init";
              session.setAttribute("SUCCESSMSG", successMessage);
              
              Thread installAgent = new Thread(){
                public void run(){
                  try
                  {
                    ProcessBuilder pb   = new ProcessBuilder(command);  
                    pb.directory(new File(workingDir));
                    Process p           = pb.start();
                    int exitstatus      = p.waitFor();
                    
                    /* Displaying errors, If error occured during install */
                    BufferedReader br   = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    String line         = null;
                    StringBuilder content    = new StringBuilder();
                    while((line = br.readLine()) != null){
                      content.append(line);
                    }
                    logger.log(Level.INFO,"Installation of Site24x7WindowsAgent :: Exit status :: "+ exitstatus + " result :: " +content);
                    p.destroy(); 
                    // Empty error output counts as success and sets the installed key; any error
                    // text is shown to the user instead.
                    if(content.toString().length() == 0)
                    {
                      successMessage = "s247.msg.agent.installed";    
                    }
                    else{
                     successMessage =  "Agent Installation message ::"+content;
                    }
                    session.setAttribute("SUCCESSMSG", successMessage);
                  }
                  catch(Throwable t){
                    logger.log(Level.SEVERE, "Exception occured while installing Site24x7WindowsAgent :: "+t.getMessage());  
                    t.printStackTrace();
                    successMessage = "Monitoring Agent installation failed due to ::"+t.getMessage();
                    session.setAttribute("SUCCESSMSG", successMessage);
                  }
                }
              };
              installAgent.start();
              int wait = 5 * 60 * 1000;
              // Waits at most 5 * 60 * 1000 = 300000 ms for the installer thread. A slower install
              // keeps running while this thread moves on, and may still overwrite SUCCESSMSG
              // later.
              installAgent.join(wait);
              
              // A further fixed wait of 60000 ms follows, whether or not the install finished,
              // before the monitor list is requested.
              Thread.sleep(1*60*1000);
              
              BufferedWriter bw = null;
              try
              {
                // The file is written only if absent. It gets the apikey line, then the perf and
                // avail lines when the listing has the index-1 structure described in
                // appendAvailPerfUrl.
                if(!S247Util.isS247PropFileExist()){
                  File site247file  = new File(site247filename);
                  apiuri                  = "/api/json/listmonitors";
                  url                     = site24x7server + apiuri + "?apikey=" + S247Util.encodeParam(customerAPIKey) + "&type=SERVER" + "&uniq_key=HOSTNAME" + "&uniq_val=" + S247Util.encodeParam(InetAddress.getLocalHost().getHostName());
                  
                  // Passing null cookies sends no Cookie header for this request.
                  String listofmonitors = createUrlCon(url,pserver,pport,pusername,ppwd,null);
                  String content        = "apikey=" + customerAPIKey;
                  // mkdirs creates the site24x7 directory if needed; the FileOutputStream then
                  // overwrites the file as UTF-8.
                  site247file.getParentFile().mkdirs();
                  site247file.createNewFile();
                  bw = new BufferedWriter(new OutputStreamWriter (new FileOutputStream(site247file.getAbsoluteFile()),"utf8"));
                  bw.write(content);
                
                  JSONArray json = new JSONArray(listofmonitors);
                  
                  if(json != null && !json.isNull(1))
                  {
                    bw.newLine();
                    JSONObject jobj  = json.getJSONObject(1);
                    JSONArray jarr   = (JSONArray) jobj.get("monitor");
                    JSONObject item  = jarr.getJSONObject(0);
                    String resurl    = "perf="+item.getString("responsetimereport");
                    String availurl  = "avail="+item.getString("availabilityreport");
                    bw.write(resurl);
                    bw.newLine();
                    bw.write(availurl);
                    bw.newLine();
                  }
                }
              }
              catch(Throwable t){
                logger.log(Level.SEVERE,"Exception occured while writing site24x7 property file :: "+t.getMessage());    
                t.printStackTrace();
              }
              finally
              {
                if (bw != null)
                  bw.close();
              }
            }
          }
          catch(Throwable t){
             // Catches failures from building or waiting for the install, such as an interrupted
             // join or sleep.
             session.setAttribute("PROCESSFINISHED", "true");
            logger.log(Level.SEVERE,"Problem in thread execution for installing Site24x7WindowsAgent :: "+t.getMessage());
            successMessage = "Monitoring Agent installation failed due to ::"+t.getMessage();
            session.setAttribute("SUCCESSMSG", successMessage);
            t.printStackTrace();
          }
          
           
        }
        catch(Throwable e)
        {
          session.setAttribute("PROCESSFINISHED", "true");
          successMessage     = "Sorry the total process failed due to ::"+e.getMessage();
          session.setAttribute("SUCCESSMSG", successMessage);
          e.printStackTrace();
        }
        logger.log(Level.INFO, "Entire site24x7 process finished...");
        // Runs after every caught failure and after success, so pollers always see PROCESSFINISHED
        // "true" at the end.
        session.setAttribute("PROCESSFINISHED", "true");
     }
    }
        
      /**
       * Installs the agent for an existing API key without a session, reporting through the static
       * s247message, then writes the properties file as Site24x7AgentTask does. The installer gets
       * no proxy options, and the monitor lookup uses a direct connection. The caller is blocked
       * for up to 15 minutes plus one more minute.
       */
      public static void installAgentProgress(final String customerAPIKey) throws Exception
      {
        final String workingDir   = currentDir + File.separator + ".." + File.separator + "site24x7";
        try
        {
          List<String> cmdargs     = new LinkedList<String>();
          cmdargs.add("msiexec.exe");
          cmdargs.add("/i");
          cmdargs.add(installfile);
          
          cmdargs.add("EDITA1=" + customerAPIKey);
          cmdargs.add("/qn");
         
          final String[] command      = cmdargs.toArray(new String[cmdargs.size()]);   
          Thread installAgent = new Thread(){
            public void run(){
              try
              {
                ProcessBuilder pb   = new ProcessBuilder(command);  
                pb.directory(new File(workingDir));
                Process p           = pb.start();
                int exitstatus      = p.waitFor();
                
                /* Displaying errors, If error occured during install */
                BufferedReader br   = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                String line         = null;
                StringBuilder content    = new StringBuilder();
                while((line = br.readLine()) != null){
                  content.append(line);
                }
                logger.log(Level.INFO,"Installation of Site24x7WindowsAgent :: Exit status :: "+ exitstatus + " result :: " +content);
                p.destroy(); 
                // Empty error output gives the installed key; any error text becomes the message.
                s247message     = content.toString().length() == 0 ? "s247.msg.agent.installed" : "Agent Installation message ::"+content;
              }
              catch(Throwable t){
                logger.log(Level.SEVERE, "Exception occured while installing Site24x7WindowsAgent :: "+t.getMessage());  
                t.printStackTrace();
                s247message     = "Monitoring Agent installation failed due to ::"+t.getMessage();
              }
            }
          };
          
          // Set before start() so a poller sees the init key at once; the thread replaces it when
          // it finishes.
          s247message     = "s247.msg.agent.init";
          installAgent.start();
          /** Waiting up to 15 minutes for agent installation */
          int wait = 15 * 60 * 1000;
          // Waits at most 15 * 60 * 1000 = 900000 ms; an install that takes longer continues in
          // its thread.
          installAgent.join(wait);
        }
        catch(Throwable t){
          logger.log(Level.SEVERE,"InstallAgentProgress failed -> :: " + t.getMessage());
          t.printStackTrace();
        }
        
        // Fixed 60000 ms wait, outside the try, so an interrupt here propagates to the caller.
        Thread.sleep(1*60*1000);
        
        BufferedWriter bw = null;
        try
        {
          if(!S247Util.isS247PropFileExist()){
            File site247file  = new File(site247filename);
            String apiuri           = "/api/json/listmonitors";
            String urlPath          = apiuri + "?apikey=" + encodeParam(customerAPIKey) + "&type=SERVER" + "&uniq_key=HOSTNAME" + "&uniq_val=" + encodeParam(InetAddress.getLocalHost().getHostName());
            // All proxy and cookie arguments are null, so setProxy returns NO_PROXY and no Cookie
            // header is sent.
            String listofmonitors   = S247Util.createUrlConnection(site24x7server, urlPath, null,null,null,null,null);
            String content          = "apikey=" + customerAPIKey;
            site247file.getParentFile().mkdirs();
            site247file.createNewFile();
            bw = new BufferedWriter(new OutputStreamWriter (new FileOutputStream(site247file.getAbsoluteFile()),"utf8"));
            bw.write(content);
          
            JSONArray json = new JSONArray(listofmonitors);
            
            if(json != null && !json.isNull(1))
            {
              bw.newLine();
              JSONObject jobj  = json.getJSONObject(1);
              JSONArray jarr   = (JSONArray) jobj.get("monitor");
              JSONObject item  = jarr.getJSONObject(0);
              String resurl    = "perf="+item.getString("responsetimereport");
              String availurl  = "avail="+item.getString("availabilityreport");
              bw.write(resurl);
              bw.newLine();
              bw.write(availurl);
              bw.newLine();
            }
          }
        }
        catch(Throwable t){
          logger.log(Level.SEVERE,"Exception occured while writing site24x7 property file :: "+t.getMessage());    
          t.printStackTrace();
        }
        finally
        {
          if (bw != null)
            bw.close();
        }
      }
        
    /**
     * Builds the URL from server and urlPath, and sends any cookies JSON as a Cookie header of
     * "name=value;" pairs. Returns the body joined without line breaks, or null after logging any
     * failure.
     */
    private static String createUrlConnection(String server, String urlPath,String pserver,String pport, String puser,String pwd, String cookies) throws Exception{
      BufferedReader bis  = null;
      String content      = null; 
      String url          = server + urlPath;

      try
      {
        Proxy proxy     = setProxy(pserver,pport,puser ,pwd);
        URLConnection con  = new URL(url).openConnection(proxy);
         /* Setting cookies received in captcha request && adding to request info */
        if(cookies != null)
        {
          JSONObject cookiesjson  = new JSONObject(cookies);      
          Iterator<String> itr    = cookiesjson.keys();
          String setcookie        = "";
          while(itr.hasNext())
          {
            String key            = itr.next();
            setcookie             = setcookie + key + "=" + cookiesjson.get(key) + ";";
          }
          con.setRequestProperty("Cookie", setcookie);
        }
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setConnectTimeout(3 * 60 * 1000);

        con.connect();
        bis        = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String line      = null;
        StringBuilder sb = new StringBuilder();
        while ((line = bis.readLine()) != null)
        {
          sb.append(line);
        }
        content = sb.toString();
      }
      catch (Throwable t)
      {
        logger.log(Level.SEVERE, "Exception occured while creating connection for :: " + url + ":: Error message::" + t.getMessage());
        t.printStackTrace();
      }
      finally
      {
        if (bis != null)
          bis.close();
      }
      return content;
    }
}
