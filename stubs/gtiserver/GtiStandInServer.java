/*
 * Stand-in for the URL-rating server (not the real service), a small HTTP server on loopback: it
 * checks each request's HMAC signature and rates each queried URL by its host from the scores a
 * test gives it (14, safe, for hosts it does not know); it also serves the block page.
 * Point the "gti.storage" settings "url", "id", "password" and "block_url" at url("/gti"), the
 * id and password it was made with, and url("/block").
 */
package gtiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GtiStandInServer {
    public final Map<String, Integer> scores = new ConcurrentHashMap<>();
    public final AtomicInteger queries = new AtomicInteger();
    private final HttpServer server;
    private final String id;
    private final String password;

    public GtiStandInServer(String id, String password) throws IOException {
        this.id = id;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gti", this::rate);
        server.createContext("/block", ex -> answer(ex, 200, "<html><body>blocked</body></html>", "text/html"));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void rate(HttpExchange ex) throws IOException {
        String body = read(ex.getRequestBody());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String sign = Base64.getEncoder().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
            if (!("GTI " + id + " : " + sign).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                answer(ex, 401, "", "text/plain");
                return;
            }
            JSONArray q = new JSONObject(body).getJSONArray("q");
            JSONArray a = new JSONArray();
            for (int i = 0; i < q.length(); i++) {
                queries.incrementAndGet();
                String url = q.getJSONObject(i).getString("url");
                String host = URI.create(url.contains("://") ? url : "http://" + url).getHost();
                Integer score = scores.get(host);
                a.put(new JSONObject().put("rep", score == null ? 14 : score).put("cat", new JSONArray().put(1)));
            }
            String reply = new JSONObject().put("ci", new JSONObject().put("rflag", 0)).put("a", a).toString();
            answer(ex, 200, new JSONArray().put(reply).toString(), "application/json");
        } catch (Exception e) {
            answer(ex, 400, String.valueOf(e), "text/plain");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int code, String text, String type) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
