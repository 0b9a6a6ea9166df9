package com.zenrivio.admediation;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Test stand-in of the offer, news and revenue servers: serves what a test puts in {@link #files}
 * on loopback, and points the offer, news and feed url settings at itself.
 */
public class OfferStandInServer {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public OfferStandInServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().toString();
            requests.add(path);
            byte[] body = files.get(path);
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Loads the shipped remote-config defaults, with the servers pointed here and the given changes. */
    public void configure(android.content.Context context, String... keyValues) throws Exception {
        ConfigurationRegistry.setAppContext(context);
        ConfigurationRegistry.setDefaultConfig("mme_firebase_configuration.json");
        ConfigurationRegistry.init();
        JSONObject config = new JSONObject(ConfigurationRegistry.getConfigLoader().getSavedConfig());
        config.put("storage_url", url());
        config.put("news_api_url", url() + "news?source=");
        config.put("techNews_urls", new JSONObject().put("AA_NEWS", url() + "feed?count=%#%").toString());
        for (int i = 0; i < keyValues.length; i += 2) {
            config.put(keyValues[i], keyValues[i + 1]);
        }
        ConfigurationRegistry.getConfigLoader().saveDefaultConfig(config.toString());
    }

    /** A zip of name/content pairs; names ending in "/" are folders. */
    public static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Runs the main looper until the condition holds or 10 s pass. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
