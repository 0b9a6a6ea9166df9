/*
 * Stand-in for the cloud service platform (not the real service, whose servers cannot be had): a
 * small HTTP server on loopback that answers from what it is sent: service discovery (every
 * service points back here), client-id sync and offline registration, context sync, policy
 * get-config (with an ETag, 304 on a match), analytics posts and the CDC service posts. Every
 * request is kept as "path body". One server serves the whole run, as the SDK caches the
 * discovered URLs; requests whose path contains failingPath are answered 503.
 * Point the setting "sd_url" of the "csp_settings" preferences (the service-discovery URL) at
 * url("/"); the console drawer loads its page from the ConfigManager setting CDC_PLATFORM_URL.
 */
package cspserver;

import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CspStandInServer extends LoopbackServer {
    private static CspStandInServer shared;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> issuedClientIds = Collections.synchronizedList(new ArrayList<String>());
    public volatile String failingPath;
    /** Policy general settings served by Policy/GetConfig. */
    public volatile JSONObject policySettings = new JSONObject();

    public static synchronized CspStandInServer shared() throws IOException {
        if (shared == null) {
            shared = new CspStandInServer();
        }
        return shared;
    }

    private CspStandInServer() throws IOException {
        server.createContext("/", this::handle);
        server.start();
    }

    /** Requests whose path ends with pathEnd and whose body contains bodyPart. */
    public int count(String pathEnd, String bodyPart) {
        int n = 0;
        synchronized (requests) {
            for (String r : requests) {
                if (r.split(" ")[0].endsWith(pathEnd) && r.contains(bodyPart)) {
                    n++;
                }
            }
        }
        return n;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        int status = 200;
        String answer;
        try {
            JSONObject in = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            long now = System.currentTimeMillis() / 1000;
            if (failingPath != null && path.contains(failingPath)) {
                status = 503;
                answer = "{}";
            } else if (path.endsWith("/applicationurls")) {
                JSONArray urls = new JSONArray();
                for (String svc : new String[]{"CSP_Basic_Enroll", "CSP_Context_Enroll", "CSP_Policy",
                        "CSP_Policy_Orch", "CSP_DataAnalytics", "CSP_GenAnalytics", "CDC_DeviceList"}) {
                    urls.put(new JSONObject().put("service_name", svc).put("primary_url", url("/" + svc + "/")));
                }
                answer = "[" + new JSONObject().put("application_id",
                        in.getJSONArray("app_list").getJSONObject(0).getString("application_id"))
                        .put("ttl", String.valueOf(now + 86400)).put("profile_status", "active")
                        .put("urls", urls) + "]";
            } else if (path.endsWith("/SyncClientId") || path.endsWith("/RegisterOffline")) {
                String clientId = in.optString("client_id", "");
                if (clientId.isEmpty()) {
                    clientId = "srv-" + UUID.randomUUID();
                }
                issuedClientIds.add(clientId);
                answer = new JSONObject().put("client_id", clientId)
                        .put("nonce", in.optString("next_nonce")).put("ttl", now + 86400).toString();
            } else if (path.endsWith("Policy/GetConfig")) {
                JSONObject policy = new JSONObject().put("policy_id", "p-" + in.optString("app_id"))
                        .put("policy_version", "1").put("policy_general_settings", policySettings);
                String etag = "\"" + Integer.toHexString(policy.toString().hashCode()) + "\"";
                ex.getResponseHeaders().add("ETag", etag);
                answer = etag.equals(ex.getRequestHeaders().getFirst("If-None-Match")) ? null : policy.toString();
                status = answer == null ? 304 : 200;
            } else if (path.contains("/CDC_")) {
                answer = new JSONObject().put("appid", in.optString("appid"))
                        .put("service", path.replaceAll(".*/(CDC_[A-Za-z]+).*", "$1")).put("ttl", "60").toString();
            } else {
                answer = "{}";
            }
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e.getMessage());
        }
        reply(ex, status, answer == null ? "" : answer);
    }
}
