/*
 * Stand-in for the monetization feature-set server (not the real service): a small HTTP server on
 * loopback. The app posts its device (hardwareid, buildpackage, affiliate, country); the answer is
 * {"featureset": "<bits>"}, the ad and upsell bits granted to that country (grant) together with
 * those granted to every country ("*"), "0" when none. A request that names no package is refused
 * (400). Point the ConfigManager setting MONETIZATION_SERVER_URL at url().
 */
package monetizationserver;

import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonetizationServerStandIn extends LoopbackServer {
    private final Map<String, Integer> granted = new ConcurrentHashMap<>();
    /** The devices that asked, as sent. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    public MonetizationServerStandIn() throws IOException {
        server.createContext("/", this::handle);
        server.start();
    }

    /** Grants feature bits to the devices of a country ("*": every country). */
    public void grant(String country, int bits) {
        granted.merge(country, bits, (a, b) -> a | b);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 400;
        String answer = "{}";
        try {
            JSONObject device = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            if (!device.optString("buildpackage").isEmpty()) {
                requests.add(device);
                int bits = granted.getOrDefault("*", 0) | granted.getOrDefault(device.optString("country"), 0);
                answer = new JSONObject().put("featureset", String.valueOf(bits)).toString();
                code = 200;
            }
        } catch (Exception e) {
            answer = "{}";
        }
        reply(exchange, code, answer);
    }
}
