/*
 * Stand-in for the anti-theft command server (not the real service): a small HTTP server on
 * loopback. It reads a request as the app builds it (build tag, key id, then the sequence number
 * and the ';'-joined commands, AES-encrypted) and keeps the commands. It keeps the records that a
 * backup's "datapost?t=N" uploads (lines "id TAB payload", by type and id), and answers
 * "dataget?t=N" with the records kept for that type (a restore gets back what a backup sent);
 * other requests get the reply a test sets, encrypted in the same form (an upload's in plain text).
 * configure() points the app at it: the ConfigManager settings SERVER_URL, BUILD_TAG, ENC_KEY_ID,
 * ENC_KEY and SERVER_SEQ_NUM_LEN.
 */
package commandserver;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.encryption.AESEncryption;
import loopbackserver.LoopbackServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandServerStandIn extends LoopbackServer {
    public final List<String> commands = new CopyOnWriteArrayList<String>();
    /** The bodies of the uploads (multipart posts), as text. */
    public final List<String> uploads = new CopyOnWriteArrayList<String>();
    public volatile String reply = "";
    /** A datapost or dataget of a type of record: "datapost?t=N", "dataget?t=N". */
    private static final Pattern TYPED = Pattern.compile("data(post|get)\\?(?:.*&)?t=(\\d+)(?:&.*)?");
    /** The records the backups sent, by type, then by id (in the ids' order): the line "id TAB payload". */
    private final Map<String, Map<String, String>> records = new ConcurrentHashMap<String, Map<String, String>>();
    private final String tag;
    private final String keyId;
    private final String key;

    public CommandServerStandIn(final String tag, final String keyId, final String key) throws Exception {
        this.tag = tag;
        this.keyId = keyId;
        this.key = key;
        server.createContext("/cmd", exchange -> {
            String answer;
            boolean upload = "POST".equals(exchange.getRequestMethod());
            String text = null;
            if (upload) {
                text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                uploads.add(text);
            }
            try {
                String payload = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(2), "UTF-8");
                String plain = AESEncryption.decrypt(payload.substring(tag.length() + keyId.length()), key);
                String rows = null;
                for (String command : plain.substring(3).split(";")) {
                    commands.add(command);
                    Matcher typed = TYPED.matcher(command);
                    if (typed.matches() && "post".equals(typed.group(1)) && text != null) {
                        keep(typed.group(2), text);
                    } else if (typed.matches() && "get".equals(typed.group(1))) {
                        rows = rows(typed.group(2));
                    }
                }
                String said = rows != null ? rows : reply;
                // An upload is answered in plain text (the app reads it so), other requests encrypted.
                answer = "<body>" + (upload ? said : tag + AESEncryption.encrypt(plain.substring(0, 3) + said, key)) + "</body>";
            } catch (Exception e) {
                answer = "<body>" + e + "</body>";
            }
            reply(exchange, 200, answer);
        });
        server.start();
    }

    /** Keeps each record line ("id TAB payload") of the upload's file part under its type and id. */
    private void keep(String type, String multipart) {
        int start = multipart.indexOf("\r\n\r\n");
        int end = multipart.lastIndexOf("\r\n--");
        if (start < 0 || end < start + 4) {
            return;
        }
        Map<String, String> kept = records.computeIfAbsent(type,
                t -> new TreeMap<String, String>(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder())));
        synchronized (kept) {
            for (String line : multipart.substring(start + 4, end).split("\n")) {
                if (line.indexOf('\t') > 0) {
                    kept.put(line.substring(0, line.indexOf('\t')), line);
                }
            }
        }
    }

    /** The records kept for the type, one a line. */
    private String rows(String type) {
        Map<String, String> kept = records.get(type);
        if (kept == null) {
            return "";
        }
        synchronized (kept) {
            return String.join("\n", kept.values());
        }
    }

    @Override
    public String url() {
        return url("/cmd?q=");
    }

    /** Points the app's command-server settings at this stand-in, with its tag and keys. */
    public ConfigManager configure(Context context) {
        ConfigManager config = ConfigManager.getInstance(context);
        config.setValue(ConfigManager.Configuration.SERVER_URL, url());
        config.setValue(ConfigManager.Configuration.BUILD_TAG, tag);
        config.setValue(ConfigManager.Configuration.ENC_KEY_ID, keyId);
        config.setValue(ConfigManager.Configuration.ENC_KEY, key);
        config.setValue(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN, "3");
        return config;
    }
}
