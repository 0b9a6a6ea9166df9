package com.zenrivio.commandService;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.encryption.AESEncryption;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the command server, on loopback: it reads the request (build tag, key id, then the
 * sequence number and the commands encrypted), records the commands and answers with reply, encrypted.
 */
public class CommandServerStandIn {
    public final List<String> commands = new CopyOnWriteArrayList<String>();
    /** The bodies of the uploads (multipart posts), as text. */
    public final List<String> uploads = new CopyOnWriteArrayList<String>();
    public volatile String reply = "";
    private final HttpServer server;
    private final String tag;
    private final String keyId;
    private final String key;

    public CommandServerStandIn(final String tag, final String keyId, final String key) throws Exception {
        this.tag = tag;
        this.keyId = keyId;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cmd", exchange -> {
            String answer;
            boolean upload = "POST".equals(exchange.getRequestMethod());
            if (upload) {
                uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            try {
                String payload = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(2), "UTF-8");
                String plain = AESEncryption.decrypt(payload.substring(tag.length() + keyId.length()), key);
                for (String command : plain.substring(3).split(";")) {
                    commands.add(command);
                }
                // An upload is answered in plain text (the app reads it so), other requests encrypted.
                answer = "<body>" + (upload ? reply : tag + AESEncryption.encrypt(plain.substring(0, 3) + reply, key)) + "</body>";
            } catch (Exception e) {
                answer = "<body>" + e + "</body>";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cmd?q=";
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

    public void stop() {
        server.stop(0);
    }
}
