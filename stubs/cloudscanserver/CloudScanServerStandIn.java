/*
 * Stand-in for the cloud app reputation server (not the real service), a small HTTP server on
 * loopback that speaks the protocol of cloudscan/mc20/ScanEngine.java: POST /scan takes
 * {"client": {...}, "apps": [{"package", ...}]} and answers {"apps": [...]} with the record it
 * holds for each package asked about (its rating, and the threat category, descriptions, URLs or
 * privacy reputation it was given); a package it holds nothing for is left out of the answer.
 * The virus scan's cloud lookups and the app privacy scans both ask it.
 * Point the cloud scan setting setScanServer (CloudSettingsImpl, through
 * CloudScanManager.getPreferences()) at url("/scan").
 */
package cloudscanserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudScanServerStandIn extends LoopbackServer {
    private final Map<String, JsonObject> reputations = new ConcurrentHashMap<String, JsonObject>();
    /** The body of each lookup received. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public CloudScanServerStandIn() throws IOException {
        server.createContext("/scan", this::lookup);
        server.start();
    }

    /**
     * Sets what the server holds for the app: its rating and further fields of its record as a
     * JSON object ("category", "descriptions", "urls", "privacy"), or null for none.
     */
    public void rate(String pkg, int rating, String fields) {
        JsonObject record = fields == null ? new JsonObject() : JsonParser.parseString(fields).getAsJsonObject();
        record.addProperty("package", pkg);
        record.addProperty("rating", rating);
        reputations.put(pkg, record);
    }

    private void lookup(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body);
        int code = 200;
        String answer;
        try {
            JsonArray apps = new JsonArray();
            for (JsonElement app : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("apps")) {
                JsonObject record = reputations.get(app.getAsJsonObject().get("package").getAsString());
                if (record != null) {
                    apps.add(record);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("apps", apps);
            answer = reply.toString();
        } catch (RuntimeException e) {
            code = 400;
            answer = String.valueOf(e);
        }
        reply(ex, code, answer);
    }
}
