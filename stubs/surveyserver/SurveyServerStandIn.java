/*
 * Stand-in for the survey traffic server (not the real service), a small HTTP server on loopback.
 * Each request is the app's JSON: "hardwareid", "clientlocale", "vendorname" and "accesstoken",
 * the hardware id, '@' and a time AES-encrypted with the app's key (ENC_BASE_KEY). A request whose
 * token does not decrypt to its hardware id is refused (403). POST /status answers
 * {"status":"true"} to a device while the survey has places left (places, set by the caller), each
 * device granted taking one place once; POST /update records the device's survey as taken.
 * Point the ConfigManager settings NPS_TRAFFIC_STATUS_URL and NPS_TRAFFIC_UPDATE_URL at
 * url("/status") and url("/update"), and ENC_BASE_KEY at the key it was made with.
 */
package surveyserver;

import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;
import com.zenrivio.encryption.AESEncryption;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SurveyServerStandIn extends LoopbackServer {
    private final String key;
    /** How many more devices the survey may be granted to. */
    public volatile int places;
    /** Each request as "path body". */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** The hardware ids of the devices granted the survey, and of those that took it. */
    public final Set<String> granted = ConcurrentHashMap.newKeySet();
    public final Set<String> taken = ConcurrentHashMap.newKeySet();

    public SurveyServerStandIn(String key) throws IOException {
        this.key = key;
        server.createContext("/", this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        String device;
        try {
            JSONObject in = new JSONObject(body);
            device = in.getString("hardwareid");
            if (!AESEncryption.decrypt(in.getString("accesstoken"), key).startsWith(device + "@")) {
                device = null;
            }
        } catch (Exception e) {
            device = null;
        }
        if (device == null) {
            ex.sendResponseHeaders(403, -1);
            ex.close();
            return;
        }
        boolean yes = true;
        if (path.endsWith("/update")) {
            taken.add(device);
        } else if (!granted.contains(device)) {
            yes = places > 0;
            if (yes) {
                places--;
                granted.add(device);
            }
        }
        reply(ex, 200, "{\"status\":\"" + yes + "\"}");
    }
}
