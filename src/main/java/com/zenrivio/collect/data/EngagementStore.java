package com.zenrivio.collect.data;

import android.content.Context;

import com.zenrivio.android.settings.PreferenceSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engagement hints ("ba.engagement"): after an unlock, the packages that used the device most,
 * one record each, with the session (the unlock) they belong to.
 */
public class EngagementStore extends PreferenceSettings {
    private final String sessionId = Long.toString(System.currentTimeMillis());

    public EngagementStore(Context context) {
        super(context, "ba.engagement");
    }

    /** The session of this store's records: the time it was opened. */
    public String getSessionId() {
        return sessionId;
    }

    public void record(String session, String pkg, long cpuTicks, long memoryPss, long txBytes, long rxBytes) {
        try {
            JSONArray events = getEventJson().put(new JSONObject().put("session", session).put("pkg", pkg)
                    .put("cpu", cpuTicks).put("pss", memoryPss).put("tx", txBytes).put("rx", rxBytes));
            getEditor().putString("events", events.toString()).commit();
        } catch (JSONException e) {
            // a record that cannot be built is left out
        }
    }

    /** The records kept so far, oldest first. */
    public JSONArray getEventJson() throws JSONException {
        return new JSONArray(getString("events", "[]"));
    }
}
