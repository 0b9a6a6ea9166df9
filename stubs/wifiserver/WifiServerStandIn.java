/*
 * Stand-in for the outside servers of the Wi-Fi protection feature (not the real service): a
 * small HTTP server on loopback. GET /probe serves the SSL-strip probe page, which holds the
 * given token; POST /report takes a gzipped Wi-Fi report, keeps its text and answers 200.
 * Point the settings "ssl_strip_url" and "server_url" of WifiSettings at url("/probe") and
 * url("/report").
 */
package wifiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class WifiServerStandIn {
    private final HttpServer server;
    /** Text of each report received, unzipped. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public WifiServerStandIn(final String token) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/probe", exchange -> reply(exchange, 200, "<html><body>" + token + "</body></html>"));
        server.createContext("/report", exchange -> {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            reports.add(new String(readAll(in), "UTF-8"));
            reply(exchange, 200, "{}");
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
