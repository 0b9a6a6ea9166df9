package com.zenrivio.commandService;

import com.sun.net.httpserver.HttpServer;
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
    public volatile String reply = "";
    private final HttpServer server;

    public CommandServerStandIn(final String tag, final String keyId, final String key) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cmd", exchange -> {
            String answer;
            try {
                String payload = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(2), "UTF-8");
                String plain = AESEncryption.decrypt(payload.substring(tag.length() + keyId.length()), key);
                for (String command : plain.substring(3).split(";")) {
                    commands.add(command);
                }
                answer = "<body>" + tag + AESEncryption.encrypt(plain.substring(0, 3) + reply, key) + "</body>";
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

    public void stop() {
        server.stop(0);
    }
}
