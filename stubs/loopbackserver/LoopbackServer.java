/*
 * The shared plumbing of the HTTP server stand-ins in stubs/ (not a stand-in itself): an HTTP
 * server on the loopback address at a free port, which the stand-in gives its handlers and starts,
 * its URLs (url(path)), stop(), and reply, which sends an answer (no body when it is empty).
 */
package loopbackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LoopbackServer {
    protected final HttpServer server;

    protected LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    /** The server's root URL. */
    public String url() {
        return url("/");
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends the answer with its Content-Type (none when type is null). */
    protected static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    protected static void reply(HttpExchange exchange, int code, String text) throws IOException {
        reply(exchange, code, null, text.getBytes(StandardCharsets.UTF_8));
    }
}
