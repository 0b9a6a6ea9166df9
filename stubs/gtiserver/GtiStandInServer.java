/*
 * Stand-in for the URL-rating server (not the real service), a small HTTP server on loopback: it
 * checks each request's HMAC signature and rates each queried URL by its host from the scores a
 * test gives it (14, safe, for hosts it does not know); it also serves the block page.
 * Point the "gti.storage" settings "url", "id", "password" and "block_url" at url("/gti"), the
 * id and password it was made with, and url("/block").
 */
package gtiserver;

import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;

import java.io.IOException;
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

public final class GtiStandInServer extends LoopbackServer {
    public final Map<String, Integer> scores = new ConcurrentHashMap<>();
    public final AtomicInteger queries = new AtomicInteger();
    private final String id;
    private final String password;

    public GtiStandInServer(String id, String password) throws IOException {
        this.id = id;
        this.password = password;
        server.createContext("/gti", this::rate);
        server.createContext("/block",
                ex -> reply(ex, 200, "text/html", "<html><body>blocked</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    private void rate(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String sign = Base64.getEncoder().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
            if (!("GTI " + id + " : " + sign).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "text/plain", new byte[0]);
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
            reply(ex, 200, "application/json", new JSONArray().put(reply).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }
}
