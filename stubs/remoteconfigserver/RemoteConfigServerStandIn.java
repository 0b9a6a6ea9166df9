/*
 * Stand-in for the Firebase Remote Config backend (not the real service): a small HTTP server on
 * loopback that keeps a template of parameters (publish) and its version. A fetch posts the
 * version the app holds ({"etag": ...}); the answer is {"state": "NO_TEMPLATE"} while nothing is
 * published, {"state": "NO_CHANGE"} when the app holds the current version, else
 * {"state": "UPDATE", "etag": version, "entries": {parameters}}. The system property
 * "firebase.remote_config_url" points the FirebaseRemoteConfig stand-in at url().
 */
package remoteconfigserver;

import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteConfigServerStandIn extends LoopbackServer {
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private int version = 0;

    public RemoteConfigServerStandIn() throws IOException {
        server.createContext("/", this::handle);
        server.start();
    }

    /** Sets a parameter of the template, which makes a new version. */
    public synchronized void publish(String key, String value) {
        parameters.put(key, value);
        version++;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String held = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).optString("etag");
            synchronized (this) {
                String current = "v" + version;
                if (parameters.isEmpty()) {
                    answer = new JSONObject().put("state", "NO_TEMPLATE").toString();
                } else if (current.equals(held)) {
                    answer = new JSONObject().put("state", "NO_CHANGE").toString();
                } else {
                    answer = new JSONObject().put("state", "UPDATE").put("etag", current)
                            .put("entries", new JSONObject(parameters)).toString();
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = "{}";
        }
        reply(exchange, code, answer);
    }
}
