package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Firebase Remote Config (not served). The Firebase backend cannot be had: a fetch
 * asks the remote config stand-in server named by the system property "firebase.remote_config_url"
 * (stubs/remoteconfigserver) and fails when none is named. Fetched values are known once activated.
 * Only the members the app calls.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private String etag = "";

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** Fetches the values from the backend, sending the version it last gave. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        String url = System.getProperty("firebase.remote_config_url", "");
        if (url.isEmpty()) {
            return Tasks.forException(new Exception("Firebase Remote Config backend not available"));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("etag", etag()).toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            if ("UPDATE".equals(answer.optString("state"))) {
                JSONObject entries = answer.getJSONObject("entries");
                synchronized (this) {
                    fetched.clear();
                    for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        fetched.put(key, entries.getString(key));
                    }
                    etag = answer.getString("etag");
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private synchronized String etag() {
        return etag;
    }

    /** Activates the last fetched values; true when they differ from the active ones. */
    public synchronized boolean activateFetched() {
        if (fetched.equals(activated)) {
            return false;
        }
        activated.clear();
        activated.putAll(fetched);
        return true;
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : activated.keySet()) {
            if (prefix == null || key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public synchronized String getString(String key) {
        String value = activated.get(key);
        return value == null ? "" : value;
    }
}
