/*
 * Stand-in for the activation, branding, EULA and MUS servers (not the real services, which
 * cannot be had): a small HTTP server on loopback that answers from what it is sent.
 * - GET /branding: the branding server. A request naming its device_type gets a zip with
 *   config_info.txt ({"branded_for": "<device_type>/<aff_id>"}) and the branding id
 *   "<device_type>-<aff_id, or default>" in the X-McAfee-MMS-Branding-ConfigID header; without
 *   it, 404 (no branding for this device).
 * - GET /resource: the resource server; a zip with resource.txt naming the branding id sent (bid).
 * - POST /activation: the activation server. It grants nothing: SUCCESS "0", with FAILURE_REASON
 *   12 (PIN) when the request has no 4-to-8-digit MASTER_PIN, else 1.
 * - POST /eula: the legal documents' versions, {"EulaVersion": n, "PrivacyVersion": n}, n being
 *   the "version" the request names (1 when none).
 * - POST /mus/...: the account-linking server. It links nothing: {"StatusCode": 1001}.
 * Point the settings at url("/branding") and so on (see README).
 */
package activationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ActivationServerStandIn {
    private final HttpServer server;
    /** Each request received: its path and query, then its body. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ActivationServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        requests.add(exchange.getRequestURI() + "\n" + body);
        if (path.startsWith("/branding")) {
            String type = params.get("device_type");
            String aff = params.get("aff_id");
            if (aff == null || aff.isEmpty()) {
                aff = "default";
            }
            if (type == null || type.isEmpty()) {
                reply(exchange, 404, "text/plain", "no branding".getBytes("UTF-8"));
                return;
            }
            exchange.getResponseHeaders().add("X-McAfee-MMS-Branding-ConfigID", type + "-" + aff);
            reply(exchange, 200, "application/zip",
                    zip("config_info.txt", "{\"branded_for\":\"" + type + "/" + aff + "\"}"));
        } else if (path.startsWith("/resource")) {
            reply(exchange, 200, "application/zip", zip("resource.txt", "bid=" + params.get("bid")));
        } else if (path.startsWith("/activation")) {
            Matcher pin = Pattern.compile("\"MASTER_PIN\"\\s*:\\s*\"(\\d{4,8})\"").matcher(body);
            String reason = pin.find() ? "1" : "12";
            reply(exchange, 200, "application/json",
                    ("{\"SUCCESS\":\"0\",\"FAILURE_REASON\":\"" + reason + "\"}").getBytes("UTF-8"));
        } else if (path.startsWith("/eula")) {
            Matcher version = Pattern.compile("\"version\"\\s*:\\s*\"?(\\d+)").matcher(body);
            String v = version.find() ? version.group(1) : "1";
            reply(exchange, 200, "application/json",
                    ("{\"EulaVersion\":" + v + ",\"PrivacyVersion\":" + v + "}").getBytes("UTF-8"));
        } else if (path.startsWith("/mus")) {
            reply(exchange, 200, "application/json", "{\"StatusCode\":1001}".getBytes("UTF-8"));
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes("UTF-8"));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
