/*
 * Stand-in for the outside servers of the Wi-Fi protection feature (not the real service): a
 * small HTTP server on loopback. GET /probe serves the SSL-strip probe page, which holds the
 * given token; POST /report takes a gzipped Wi-Fi report, keeps its text and answers 200.
 * Point the settings "ssl_strip_url" and "server_url" of WifiSettings at url("/probe") and
 * url("/report").
 */
package wifiserver;

import loopbackserver.LoopbackServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class WifiServerStandIn extends LoopbackServer {
    /** Text of each report received, unzipped. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public WifiServerStandIn(final String token) throws IOException {
        server.createContext("/probe", exchange -> reply(exchange, 200, "<html><body>" + token + "</body></html>"));
        server.createContext("/report", exchange -> {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            reports.add(new String(in.readAllBytes(), "UTF-8"));
            reply(exchange, 200, "{}");
        });
        server.start();
    }
}
