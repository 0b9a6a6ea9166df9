package com.zenrivio.collect;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the battery cloud report from the collected usage: this app, the device model and the
 * drain rate measured last.
 */
public class CloudInfoCollector {
    private static CloudInfoCollector instance;
    private final Context context;

    private CloudInfoCollector(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CloudInfoCollector getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CloudInfoCollector(context);
        }
        return instance;
    }

    /** The report, or null when no drain rate was collected. */
    public JSONObject buildReport() throws JSONException {
        UsageStore store = new UsageStore(context);
        if (!store.contains("drain_rate")) {
            return null;
        }
        return new JSONObject().put("pack", context.getPackageName()).put("model", Build.MODEL)
                .put("drainRate", store.getFloat2("drain_rate", 0f));
    }

    public void clearCollected() {
        new UsageStore(context).getEditor().remove("drain_rate").commit();
    }
}
