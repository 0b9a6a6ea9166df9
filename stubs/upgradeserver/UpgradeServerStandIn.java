/*
 * Stand-in for the force-upgrade server (not the real service): a small HTTP server on loopback.
 * POST /upgrade takes the JSON the upgrade check sends and compares its "clientversion" with the
 * minimum version its caller set: a lower version must upgrade ("forceupgrade" true, with the
 * number of launches its caller allows to choose later as "notificationattempt"); any other
 * version need not ("forceupgrade" false, "notificationattempt" -1, so the app asks again next
 * time). "downloadlink" is the link its caller set. A body without a client version gets 400.
 * Point the ConfigManager setting FORCE_UPGRADE_SERVER_URL at url("/upgrade").
 */
package upgradeserver;

import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpgradeServerStandIn extends LoopbackServer {
    private final String downloadLink;
    private volatile String minimumVersion = "0";
    private volatile int laterAttempts;
    /** Each request body received. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    public UpgradeServerStandIn(String downloadLink) throws IOException {
        this.downloadLink = downloadLink;
        server.createContext("/upgrade", this::answer);
        server.start();
    }

    /** Client versions below this one must upgrade. */
    public void setMinimumVersion(String version) {
        minimumVersion = version;
    }

    /** How many launches a client that must upgrade may still choose later. */
    public void setLaterAttempts(int attempts) {
        laterAttempts = attempts;
    }

    private void answer(HttpExchange exchange) throws IOException {
        JSONObject request;
        String version;
        try (InputStream in = exchange.getRequestBody()) {
            request = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            version = request.getString("clientversion");
        } catch (JSONException e) {
            reply(exchange, 400, "{}");
            return;
        }
        requests.add(request);
        boolean due = compare(version, minimumVersion) < 0;
        try {
            JSONObject answer = new JSONObject();
            answer.put("notificationattempt", String.valueOf(due ? laterAttempts : -1));
            answer.put("forceupgrade", String.valueOf(due));
            answer.put("downloadlink", downloadLink);
            reply(exchange, 200, answer.toString());
        } catch (JSONException e) {
            reply(exchange, 500, "{}");
        }
    }

    /** Compares dot-separated numbers part by part (missing or non-numeric parts count as 0). */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
