package batterycloud;

import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the battery cloud server, which no registry serves. It runs on loopback only.
 * Devices report an app's drain rate (percent per hour) with
 * POST {base}{device}/battery/status {"pack": ..., "model": ..., "drainRate": ...}, and
 * GET {base}{device}/{pack}/models/{model}/battery answers the mean and standard deviation of the
 * rates reported for that app on that model, or 404 when there are none.
 */
public class BatteryCloudServer extends LoopbackServer {
    private final Map<String, List<Double>> rates = new HashMap<String, List<Double>>();

    public BatteryCloudServer() throws IOException {
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to set as the client's "addr". */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(1).split("/");
        int code = 404;
        String body = "";
        try {
            if ("POST".equals(ex.getRequestMethod()) && parts.length == 3 && "status".equals(parts[2])) {
                JSONObject report = new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
                synchronized (rates) {
                    String key = report.getString("pack") + "/" + report.getString("model");
                    if (!rates.containsKey(key)) {
                        rates.put(key, new ArrayList<Double>());
                    }
                    rates.get(key).add(report.getDouble("drainRate"));
                }
                code = 200;
            } else if ("GET".equals(ex.getRequestMethod()) && parts.length == 5 && "battery".equals(parts[4])) {
                List<Double> list;
                synchronized (rates) {
                    list = rates.get(parts[1] + "/" + URLDecoder.decode(parts[3], "UTF-8"));
                }
                if (list != null) {
                    double sum = 0;
                    for (double r : list) {
                        sum += r;
                    }
                    double mean = sum / list.size();
                    double var = 0;
                    for (double r : list) {
                        var += (r - mean) * (r - mean);
                    }
                    body = new JSONObject().put("mean", mean).put("stdDev", Math.sqrt(var / list.size())).toString();
                    code = 200;
                }
            }
        } catch (JSONException e) {
            code = 400;
        }
        reply(ex, code, body);
    }
}
