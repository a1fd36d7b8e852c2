/*
 * Stand-in for the servers the MIDlet talks to that can't be had here: the vendor's scripts
 * (load.php, send_mail.php, test.mp3, the rebroadcaster) and Live365.com (login.cgi,
 * api_login.cgi, api_presets.cgi, play/<id>). The MIDlet reaches the named hosts through the JVM's
 * HTTP proxy setting pointed at this server, which answers by path.
 *
 * Usage: java -cp mWebPlayer-stubs.jar stubs.StubServer PORT DATA_DIR TEST_MP3 MAIL_DIR
 * DATA_DIR holds lists.txt ("<id> name=url;name=url;") and live365.txt
 * ("member|password|id|title|broadcaster url|connection|stream link|id|title|...").
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer implements HttpHandler {
    private final File data;
    private final File testMp3;
    private final File mailbox;
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    public StubServer(File data, File testMp3, File mailDir) {
        this.data = data;
        this.testMp3 = testMp3;
        mailDir.mkdirs();
        this.mailbox = new File(mailDir, "mailbox");
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new StubServer(new File(args[1]), new File(args[2]), new File(args[3])));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server on 127.0.0.1:" + args[0]);
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            if (path.endsWith("/load.php")) {
                reply(ex, loadList(q.get("lid")));
            } else if (path.endsWith("/send_mail.php")) {
                reply(ex, sendMail(ex));
            } else if (path.endsWith("/test.mp3")) {
                reply(ex, 200, Files.readAllBytes(testMp3.toPath()), "audio/mpeg");
            } else if (path.endsWith("/relay")) {
                relay(ex, uri.getRawQuery());
            } else if (path.endsWith("/login.cgi")) {
                reply(ex, "<html><body>Live365 member login</body></html>");
            } else if (path.endsWith("/api_login.cgi")) {
                reply(ex, login(q.get("member_name"), q.get("password")));
            } else if (path.endsWith("/api_presets.cgi")) {
                reply(ex, presets(sessions.get(String.valueOf(q.get("sessionid")))));
            } else if (path.startsWith("/play/")) {
                reply(ex, play(sessions.get(String.valueOf(q.get("sessionid"))), path.substring(6)));
            } else {
                reply(ex, 404, "not found".getBytes("UTF-8"), "text/plain");
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        reply(ex, 200, text.getBytes("UTF-8"), "text/plain");
    }

    private static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(new File(data, name).toPath());
    }

    private String loadList(String id) throws IOException {
        for (String line : lines("lists.txt")) {
            if (id != null && line.startsWith(id + " ")) {
                return line.substring(id.length() + 1).trim();
            }
        }
        return "error: no radio list with id " + id;
    }

    /** Fields of a multipart/form-data body by name. */
    private static Map<String, String> formFields(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(readAll(ex.getRequestBody()), "UTF-8");
        Map<String, String> fields = new HashMap<String, String>();
        int b = type.indexOf("boundary=");
        if (b == -1) {
            return fields;
        }
        for (String part : body.split("--" + type.substring(b + 9).trim())) {
            int name = part.indexOf("name=\"");
            int start = part.indexOf("\r\n\r\n");
            if (name != -1 && start != -1) {
                String value = part.substring(start + 4);
                fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return fields;
    }

    private String sendMail(HttpExchange ex) throws IOException {
        Map<String, String> f = formFields(ex);
        for (String field : new String[] {"u", "to", "from", "sbj", "msg"}) {
            if (f.get(field) == null || f.get(field).isEmpty()) {
                return "error: missing field " + field;
            }
        }
        synchronized (this) {
            Writer w = new OutputStreamWriter(new FileOutputStream(mailbox, true), "UTF-8");
            try {
                w.write("From: " + f.get("from") + "\nTo: " + f.get("to") + "\nSubject: " + f.get("sbj")
                        + "\nX-User: " + f.get("u") + "\n\n" + f.get("msg") + "\n\n");
            } finally {
                w.close();
            }
        }
        return "200 OK: message sent to " + f.get("to");
    }

    /** Rebroadcaster: fetches the URL-encoded link= and relays the station's whole reply, status line and headers included. */
    private static void relay(HttpExchange ex, String rawQuery) throws IOException {
        int at = rawQuery == null ? -1 : rawQuery.indexOf("link=");
        if (at == -1) {
            reply(ex, "error: no link");
            return;
        }
        URI link = URI.create(URLDecoder.decode(rawQuery.substring(at + 5), "UTF-8"));
        Socket socket = new Socket(link.getHost(), link.getPort() == -1 ? 80 : link.getPort());
        try {
            OutputStream out = socket.getOutputStream();
            String path = (link.getRawPath().isEmpty() ? "/" : link.getRawPath())
                    + (link.getRawQuery() == null ? "" : "?" + link.getRawQuery());
            out.write(("GET " + path + " HTTP/1.0\r\nHost: " + link.getHost() + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, 0);
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                ex.getResponseBody().write(buf, 0, n);
                ex.getResponseBody().flush();
            }
        } catch (IOException e) {
            // the player hung up
        } finally {
            socket.close();
        }
    }

    /** The member's line of live365.txt, or null. */
    private String[] member(String name) throws IOException {
        for (String line : lines("live365.txt")) {
            String[] f = line.split("\\|");
            if (!line.startsWith("#") && f[0].equals(name)) {
                return f;
            }
        }
        return null;
    }

    private String login(String name, String password) throws IOException {
        String[] m = member(name);
        if (m == null || !m[1].equals(password)) {
            return "<LIVE365_API_LOGIN_CLIENT><Code>401</Code><Reason>Invalid member name or password</Reason></LIVE365_API_LOGIN_CLIENT>";
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, name);
        return "<LIVE365_API_LOGIN_CLIENT><Code>0</Code><Reason>Success</Reason><Session_ID>" + session
                + "</Session_ID><Member_Status>REGULAR</Member_Status></LIVE365_API_LOGIN_CLIENT>";
    }

    private static String failure(String reason) {
        return "<LIVE365_API><Code>403</Code><Reason>" + reason + "</Reason></LIVE365_API>";
    }

    private String presets(String name) throws IOException {
        if (name == null) {
            return failure("Invalid session");
        }
        String[] m = member(name);
        StringBuilder xml = new StringBuilder("<LIVE365_API_PRESETS><DIRECTORY_ROWS_RETURNED>")
                .append((m.length - 2) / 5).append("</DIRECTORY_ROWS_RETURNED>\n");
        // Url and connection come before id and title: the MIDlet files a station when it has
        // read both its id and its title.
        for (int i = 2; i + 4 < m.length; i += 5) {
            xml.append("<LIVE365_STATION><STATION_BROADCASTER_URL>").append(m[i + 2])
                    .append("</STATION_BROADCASTER_URL><STATION_CONNECTION>").append(m[i + 3])
                    .append("</STATION_CONNECTION><STATION_ID>").append(m[i])
                    .append("</STATION_ID><STATION_TITLE>").append(m[i + 1])
                    .append("</STATION_TITLE></LIVE365_STATION>\n");
        }
        return xml.append("</LIVE365_API_PRESETS>").toString();
    }

    private String play(String name, String stationId) throws IOException {
        if (name == null) {
            return failure("Invalid session");
        }
        String[] m = member(name);
        for (int i = 2; i + 4 < m.length; i += 5) {
            if (m[i].equals(stationId)) {
                return "<LIVE365_PLAY><Code>0</Code><Reason>Success</Reason><LIVE365_PLAY_URL><![CDATA["
                        + m[i + 4] + "]]></LIVE365_PLAY_URL></LIVE365_PLAY>";
            }
        }
        return failure("No such station " + stationId);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
