/*
 * Stand-in for the monetization feature-set server (not the real service): a small HTTP server on
 * loopback. The app posts its device (hardwareid, buildpackage, affiliate, country); the answer is
 * {"featureset": "<bits>"}, the ad and upsell bits granted to that country (grant) together with
 * those granted to every country ("*"), "0" when none. A request that names no package is refused
 * (400). Point the ConfigManager setting MONETIZATION_SERVER_URL at url().
 */
package monetizationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonetizationServerStandIn {
    private final HttpServer server;
    private final Map<String, Integer> granted = new ConcurrentHashMap<>();
    /** The devices that asked, as sent. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    public MonetizationServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Grants feature bits to the devices of a country ("*": every country). */
    public void grant(String country, int bits) {
        granted.merge(country, bits, (a, b) -> a | b);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 400;
        String answer = "{}";
        try {
            JSONObject device = new JSONObject(readAll(exchange.getRequestBody()));
            if (!device.optString("buildpackage").isEmpty()) {
                requests.add(device);
                int bits = granted.getOrDefault("*", 0) | granted.getOrDefault(device.optString("country"), 0);
                answer = new JSONObject().put("featureset", String.valueOf(bits)).toString();
                code = 200;
            }
        } catch (Exception e) {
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
