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
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteConfigServerStandIn {
    private final HttpServer server;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private int version = 0;

    public RemoteConfigServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Sets a parameter of the template, which makes a new version. */
    public synchronized void publish(String key, String value) {
        parameters.put(key, value);
        version++;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String held = new JSONObject(readAll(exchange.getRequestBody())).optString("etag");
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
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
