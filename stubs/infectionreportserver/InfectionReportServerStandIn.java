/*
 * Stand-in for the infection report server (not the real service), a small HTTP server on
 * loopback: it takes a POSTed infection report (XML) whose MAC key header (the header ending in
 * "MAC-Key") holds the key it was made with, keeps the report's text and answers 200; a report
 * with another key or none is refused (403) and not kept.
 * Point the cloud scan setting setDetectionServer (CloudSettingsImpl) at url("/det") with that key.
 */
package infectionreportserver;

import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class InfectionReportServerStandIn extends LoopbackServer {
    private final String macKey;
    /** The text of each report taken. */
    public final List<String> reports = new CopyOnWriteArrayList<String>();

    public InfectionReportServerStandIn(String macKey) throws IOException {
        this.macKey = macKey;
        server.createContext("/det", this::take);
        server.start();
    }

    private void take(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean keyed = false;
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            keyed |= h.getKey().toLowerCase().endsWith("mac-key") && h.getValue().contains(macKey);
        }
        if (keyed && "POST".equals(ex.getRequestMethod())) {
            reports.add(body);
        }
        ex.sendResponseHeaders(keyed ? 200 : 403, -1);
        ex.close();
    }
}
