package com.zenrivio.batteryadvisor.rank.apps;

import android.content.Context;

/**
 * Values the battery ranking keeps, such as the drain rates from the cloud.
 */
public final class RankStats {
    private static final String PREFS = "ba.rank.stats";

    private RankStats() {
    }

    public static void putFloat(Context context, String key, float value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putFloat(key, value).apply();
    }

    public static float getFloat(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(key, 0f);
    }
}
