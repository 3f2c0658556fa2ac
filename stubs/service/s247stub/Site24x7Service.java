/* Stand-in for the Site24x7 monitoring service, serving the four calls that S247Util makes:
 * a captcha picture, account creation, a host's server monitor and the change of pack.
 * Accounts live in memory. Start it with: java stubs/service/s247stub/Site24x7Service.java PORT RESELLERID */
package s247stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class Site24x7Service
{
    private static Logger logger               = Logger.getLogger(Site24x7Service.class.getName());
    private static final String COOKIE         = "s247captcha";
    /* seven-segment digits: bars a to g as {x, y, width, height}, and the bars each digit lights */
    private static final int[][] BARS          = {{0,0,4,1},{3,0,1,5},{3,4,1,5},{0,8,4,1},{0,4,1,5},{0,0,1,5},{0,4,4,1}};
    private static final int[] DIGITS          = {0x3f,0x06,0x5b,0x4f,0x66,0x6d,0x7d,0x07,0x7f,0x6f};

    private final String resellerid;
    private final ServerSocket server;
    private final SecureRandom random               = new SecureRandom();
    private final Map<String, String> captchas      = new ConcurrentHashMap<String, String>(); // cookie -> word
    private final Map<String, String> accounts      = new ConcurrentHashMap<String, String>(); // e-mail -> api key
    private final Map<String, String> packs         = new ConcurrentHashMap<String, String>(); // api key -> pack
    private final Map<String, String> monitors      = new ConcurrentHashMap<String, String>(); // api key/host -> monitor id

    /* what one call answers; HTTP/1.1 with header names as written (Set-Cookie, which the JDK's own server would recase) */
    private static class Reply
    {
        String status = "200 OK", type = "application/json", headers = "";
        byte[] body;

        Reply(String json)
        {
            body = json.getBytes(StandardCharsets.UTF_8);
        }
    }

    public Site24x7Service(int port, String resellerid) throws IOException
    {
        this.resellerid = resellerid;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "site24x7-stand-in").start();
        logger.log(Level.INFO, "Site24x7 stand-in on port " + getPort() + " for reseller " + resellerid);
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /* the word drawn for a captcha cookie, for tests that start the service in-process */
    public String wordFor(String cookie)
    {
        return captchas.get(cookie);
    }

    public void stop() throws IOException
    {
        server.close();
    }

    private void accept()
    {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
            catch (IOException e) {
                logger.log(Level.FINE, "Stand-in stopped :: " + e.getMessage());
            }
        }
    }

    private void serve(Socket socket)
    {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            URI uri = URI.create(request[1]); // a path, or a whole URL when sent through a proxy
            Map<String, String> q = params(uri.getRawQuery(), "&");
            Reply reply;
            switch (uri.getPath()) {
                case "/getImage":                    reply = image(); break;
                case "/api/json/account/create":     reply = create(q, params(headers.get("cookie"), ";")); break;
                case "/api/json/listmonitors":       reply = listMonitors(q, headers.get("host")); break;
                case "/api/json/account/changepack": reply = changePack(q); break;
                default:                             reply = new Reply("{}"); reply.status = "404 Not Found";
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + "\r\nContent-Type: " + reply.type + "\r\nContent-Length: " + reply.body.length
                       + "\r\n" + reply.headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Stand-in request failed :: " + e);
        }
    }

    private Reply image() throws IOException
    {
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            word.append(random.nextInt(10));
        }
        String cookie = newId();
        captchas.put(cookie, word.toString());

        int unit = 5;
        BufferedImage img = new BufferedImage(unit * (6 * word.length() + 2), unit * 13, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < word.length(); i++) {
            int x = unit * (2 + 6 * i), y = unit * (1 + random.nextInt(3)), lit = DIGITS[word.charAt(i) - '0'];
            for (int b = 0; b < BARS.length; b++) {
                if ((lit & (1 << b)) != 0) {
                    g.fillRect(x + unit * BARS[b][0], y + unit * BARS[b][1], unit * BARS[b][2], unit * BARS[b][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Reply reply = new Reply("");
        reply.type = "image/png";
        reply.body = png.toByteArray();
        reply.headers = "Set-Cookie: " + COOKIE + "=" + cookie + "; Path=/\r\n";
        return reply;
    }

    private Reply create(Map<String, String> q, Map<String, String> cookies)
    {
        String cookie = cookies.get(COOKIE);
        String word = cookie == null ? null : captchas.remove(cookie);
        String email = q.get("username");
        if (!resellerid.equals(q.get("resellerid"))) {
            return refuse(1001, "Invalid reseller id");
        }
        if (word == null || !word.equals(q.get("secureWord"))) {
            return refuse(1002, "The word does not match the image");
        }
        if (accounts.containsKey(email)) {
            return refuse(1003, "The e-mail " + email + " is already signed up");
        }
        String apikey = newId() + newId();
        accounts.put(email, apikey);
        packs.put(apikey, q.get("packname"));
        Reply reply = new Reply(apikey);
        reply.type = "text/plain";
        return reply;
    }

    private Reply listMonitors(Map<String, String> q, String hostHeader)
    {
        String apikey = q.get("apikey"), host = quote(q.get("uniq_val"));
        if (apikey == null || !packs.containsKey(apikey)) {
            return new Reply("[{\"code\":1101,\"message\":\"Invalid API key\"}]");
        }
        String id = monitors.computeIfAbsent(apikey + "/" + host, k -> newId());
        String reports = "http://" + hostHeader + "/reports/";
        return new Reply("[{\"code\":0,\"message\":\"success\"},{\"monitor\":[{\"monitor_id\":\"" + id + "\",\"display_name\":\"" + host
                         + "\",\"type\":\"SERVER\",\"responsetimereport\":\"" + reports + "responsetime/" + id
                         + "\",\"availabilityreport\":\"" + reports + "availability/" + id + "\"}]}]");
    }

    private Reply changePack(Map<String, String> q)
    {
        String apikey = q.get("userapikey"), pack = quote(q.get("packname"));
        if (!resellerid.equals(q.get("resellerid"))) {
            return refuse(1001, "Invalid reseller id");
        }
        if (apikey == null || !packs.containsKey(apikey)) {
            return refuse(1101, "Invalid API key");
        }
        packs.put(apikey, pack);
        return new Reply("{\"response\":{\"code\":0,\"message\":\"success\",\"data\":{\"packname\":\"" + pack + "\"}}}");
    }

    /* a refusal: the message last, ending }}} */
    private Reply refuse(int code, String message)
    {
        logger.log(Level.INFO, "Refused :: " + message);
        return new Reply("{\"response\":{\"error\":{\"code\":" + code + ",\"message\":\"" + quote(message) + "\"}}}");
    }

    private static Map<String, String> params(String text, String separator)
    {
        Map<String, String> params = new HashMap<String, String>();
        if (text != null) {
            for (String pair : text.split(separator)) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq).trim(), StandardCharsets.UTF_8),
                               URLDecoder.decode(pair.substring(eq + 1).trim(), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String quote(String value)
    {
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String newId()
    {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    public static void main(String[] args) throws IOException
    {
        new Site24x7Service(Integer.parseInt(args[0]), args[1]);
    }
}
