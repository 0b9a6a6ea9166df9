/*
 * Stand-in for the data monetization upload server (not the real service): a small HTTP server on
 * loopback. The app posts a batch, a JSON array holding each event as JSON text; the server keeps
 * the batch's events and answers 200 with the number taken. A body that is not such an array is
 * refused (400) and nothing is kept. The datam.cfg setting "upload_url" points the app at url().
 */
package monetizationupload;

import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadServerStandIn extends LoopbackServer {
    /** The events of each batch taken, in the order received. */
    public final List<List<JSONObject>> batches = new CopyOnWriteArrayList<>();

    public UploadServerStandIn() throws IOException {
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 400;
        String answer = "{}";
        try {
            JSONArray batch = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            List<JSONObject> events = new ArrayList<>();
            for (int i = 0; i < batch.length(); i++) {
                events.add(new JSONObject(batch.getString(i)));
            }
            batches.add(events);
            answer = new JSONObject().put("accepted", events.size()).toString();
            code = 200;
        } catch (Exception e) {
            answer = "{}";
        }
        reply(exchange, code, answer);
    }
}
