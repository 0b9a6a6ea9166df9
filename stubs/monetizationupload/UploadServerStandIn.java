/*
 * Stand-in for the data monetization upload server (not the real service): a small HTTP server on
 * loopback. The app posts a batch, a JSON array holding each event as JSON text; the server keeps
 * the batch's events and answers 200 with the number taken. A body that is not such an array is
 * refused (400) and nothing is kept. The datam.cfg setting "upload_url" points the app at url().
 */
package monetizationupload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadServerStandIn {
    private final HttpServer server;
    /** The events of each batch taken, in the order received. */
    public final List<List<JSONObject>> batches = new CopyOnWriteArrayList<>();

    public UploadServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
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
            JSONArray batch = new JSONArray(readAll(exchange.getRequestBody()));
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
