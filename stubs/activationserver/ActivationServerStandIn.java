/*
 * Stand-in for the activation, branding, EULA and MUS servers (not the real services, which
 * cannot be had): a small HTTP server on loopback that answers from what it is sent.
 * - GET /branding: the branding server. A request naming its device_type gets a zip with
 *   config_info.txt ({"branded_for": "<device_type>/<aff_id>"}) and the branding id
 *   "<device_type>-<aff_id, or default>" in the branding config-id header that PrimaryBrandingRequest reads; without
 *   it, 404 (no branding for this device).
 * - GET /resource: the resource server; a zip with resource.txt naming the branding id sent (bid).
 * - POST /activation: the activation server. It grants nothing: SUCCESS "0", with FAILURE_REASON
 *   12 (PIN) when the request has no 4-to-8-digit MASTER_PIN, else 1.
 * - POST /eula: the legal documents server. The request and the answer are encrypted as the app
 *   does it (AES/CBC, key = SHA-256 of the key text given by setEulaKey, Base64 of IV + cipher
 *   text). For each type in the request's LegalTypes it answers {"Key": TYPE, "Value": "{...}"}
 *   with LegalVersion 1 and the document's URL (url("/legal/<type>?culture=<Culture sent>")).
 *   An acceptance report (RequestDetails) gets ErrorCode "1" when every version it names is 1, else "0".
 * - POST /mus/GetEndpointDetails: the account-linking server. A request naming a componentproductkey
 *   gets StatusCode 1000 and the four handles of that key's account, each made from the key
 *   ("<kind>-" + the first 16 hex digits of its SHA-256); without a key, StatusCode 1001.
 * - POST /mus/registerdevice: ReturnCode 1000 when the alendpointhandle sent is one it gave out,
 *   else 1001.
 * Point the settings at url("/branding") and so on (see README).
 */
package activationserver;

import com.sun.net.httpserver.HttpExchange;
import loopbackserver.LoopbackServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ActivationServerStandIn extends LoopbackServer {
    /** Each request received: its path and query, then its body. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String eulaKey = "";
    /** The endpoint handles given out by the account-linking server. */
    private final List<String> endpoints = new CopyOnWriteArrayList<>();

    /** The key text the app encrypts its legal documents' requests with (ENC_BASE_KEY). */
    public void setEulaKey(String key) {
        eulaKey = key;
    }

    public ActivationServerStandIn() throws IOException {
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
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
            try {
                org.json.JSONObject request = new org.json.JSONObject(crypt(Cipher.DECRYPT_MODE, body.trim()));
                org.json.JSONArray accepted = request.optJSONArray("RequestDetails");
                if (accepted != null) {
                    String code = "1";
                    for (int i = 0; i < accepted.length(); i++) {
                        code = "1".equals(accepted.getJSONObject(i).optString("Version")) ? code : "0";
                    }
                    reply(exchange, 200, "application/json",
                            crypt(Cipher.ENCRYPT_MODE, "{\"ErrorCode\":\"" + code + "\"}").getBytes("UTF-8"));
                    return;
                }
                org.json.JSONArray types = request.getJSONArray("LegalTypes");
                org.json.JSONArray answer = new org.json.JSONArray();
                for (int i = 0; i < types.length(); i++) {
                    String type = types.getJSONObject(i).getString("LegalType").toUpperCase();
                    org.json.JSONObject doc = new org.json.JSONObject().put("LegalContent", "").put("LegalVersion", "1")
                            .put("LegalError", "").put("LegalGlossary", "")
                            .put("LegalUrl", new org.json.JSONArray().put(new org.json.JSONObject().put("Key", "Url")
                                    .put("Value", url("/legal/" + type.toLowerCase() + "?culture=" + request.optString("Culture")))));
                    answer.put(new org.json.JSONObject().put("Key", type).put("Value", doc.toString()));
                }
                reply(exchange, 200, "application/json", crypt(Cipher.ENCRYPT_MODE, answer.toString()).getBytes("UTF-8"));
            } catch (Exception e) {
                reply(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
        } else if (path.startsWith("/mus")) {
            String answer;
            try {
                org.json.JSONObject request = new org.json.JSONObject(body);
                if (path.endsWith("/registerdevice")) {
                    answer = "{\"ReturnCode\":" + (endpoints.contains(request.optString("alendpointhandle")) ? 1000 : 1001) + "}";
                } else {
                    String key = request.optString("componentproductkey");
                    if (key.isEmpty()) {
                        answer = "{\"StatusCode\":1001}";
                    } else {
                        StringBuilder hex = new StringBuilder();
                        for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"))) {
                            hex.append(String.format("%02x", b));
                        }
                        String id = hex.substring(0, 16);
                        endpoints.add("endpoint-" + id);
                        answer = new org.json.JSONObject().put("StatusCode", 1000).put("alsubscriberhandle", "subscriber-" + id)
                                .put("Alendpointhandle", "endpoint-" + id).put("accounthandle", "account-" + id)
                                .put("subscriptionhandle", "subscription-" + id).toString();
                    }
                }
            } catch (Exception e) {
                answer = "{\"StatusCode\":1001,\"ReturnCode\":1001}";
            }
            reply(exchange, 200, "application/json", answer.getBytes("UTF-8"));
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Encrypts (to Base64) or decrypts (from Base64) as the app's AESEncryption does. */
    private String crypt(int mode, String text) throws Exception {
        SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(eulaKey.getBytes("UTF-8")), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        if (mode == Cipher.DECRYPT_MODE) {
            byte[] in = Base64.getDecoder().decode(text);
            cipher.init(mode, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        cipher.init(mode, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
        byte[] out = new byte[16 + body.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(body, 0, out, 16, body.length);
        return Base64.getEncoder().encodeToString(out);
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
}
