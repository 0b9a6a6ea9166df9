package com.zenrivio.android.gti.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The block-page tokens handed out, each with the time it was made.
 */
public class BlockTokenStore {
    private final SharedPreferences prefs;

    public BlockTokenStore(Context context) {
        prefs = context.getSharedPreferences("gti.tokens", Context.MODE_PRIVATE);
    }

    public void putToken(String token, long time) {
        prefs.edit().putLong(token, time).apply();
    }

    public boolean hasToken(String token) {
        return prefs.contains(token);
    }

    public long getTokenTime(String token) {
        return prefs.getLong(token, 0L);
    }

    public void removeToken(String token) {
        prefs.edit().remove(token).apply();
    }

    public Map<String, Long> getTokens() {
        Map<String, Long> tokens = new HashMap<String, Long>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getValue() instanceof Long) {
                tokens.put(e.getKey(), (Long) e.getValue());
            }
        }
        return tokens;
    }
}
