// Stand-in for the league's web server (https://league.example), which can't be had here. It serves
// the two addresses that the app's own Java code calls, on port 443 of this machine (stubs/hosts
// points league.example here, target/league.p12 holds its self-signed certificate):
// GET /api/profile answers the session's user as JSON, or a page when nobody is logged in;
// POST /stats takes the multipart field "stats", stores it under a new id and redirects to /stats/<id>.
// Sessions come from stubs/sessions.properties (session cookie value = the user's team id).
package league;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LeagueServer {

    public static final String COOKIE = "session";

    private static LeagueServer running;

    private final Properties sessions = new Properties();
    // The uploaded files; an upload's id is its place in this list, counted from 1
    public final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<byte[]>());

    // Starts the stand-in once for this JVM
    public static synchronized LeagueServer start() throws Exception {
        if (running == null) {
            running = new LeagueServer();
        }
        return running;
    }

    private LeagueServer() throws Exception {
        try (Reader in = new FileReader("stubs/sessions.properties")) {
            sessions.load(in);
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/league.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/profile", this::profile);
        server.createContext("/stats", this::stats);
        server.start();
    }

    // The team id of the session that the request's Cookie names, or null
    private String teamId(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return sessions.getProperty(pair[1]);
                }
            }
        }
        return null;
    }

    private void profile(HttpExchange exchange) throws IOException {
        String teamId = teamId(exchange);
        if (teamId == null) {
            send(exchange, 401, "text/html", "<p>Please log in.</p>");
        } else {
            JSONObject user = new JSONObject();
            try {
                user.put("team_id", teamId);
                send(exchange, 200, "application/json", new JSONObject().put("User", user).toString());
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    private void stats(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.contains("boundary=")) {
            send(exchange, 400, "text/html", "<p>Expected a multipart POST.</p>");
            return;
        }
        if (teamId(exchange) == null) {
            redirect(exchange, "/login");
            return;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
        byte[] file = part(exchange.getRequestBody().readAllBytes(), boundary, "stats");
        if (file == null) {
            send(exchange, 400, "text/html", "<p>No stats file.</p>");
            return;
        }
        int id;
        synchronized (uploads) {
            uploads.add(file);
            id = uploads.size();
        }
        redirect(exchange, "/stats/" + id);
    }

    // The content of the multipart body's field of that name, or null
    private static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
