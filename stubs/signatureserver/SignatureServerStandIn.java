/*
 * Stand-in for the virus signature update server (not the real service), a small HTTP server on
 * loopback: GET /NAME serves the signature list last published under NAME (publish), 404 for a
 * name it has none under.
 * The scheduled, initial and pre-triggered updates take their source from the setting
 * "UPDATE/Server" of Settings2 (point it at url("/NAME")); an on-demand update request names its
 * own source URL.
 */
package signatureserver;

import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignatureServerStandIn extends LoopbackServer {
    private final Map<String, byte[]> lists = new ConcurrentHashMap<String, byte[]>();

    public SignatureServerStandIn() throws IOException {
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves the list (the engine's signature list format) under the name. */
    public void publish(String name, String list) {
        lists.put("/" + name, list.getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] list = lists.get(ex.getRequestURI().getPath());
        if (list == null || !"GET".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        reply(ex, 200, null, list);
    }
}
