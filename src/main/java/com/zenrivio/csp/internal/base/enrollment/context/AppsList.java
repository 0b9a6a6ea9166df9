package com.zenrivio.csp.internal.base.enrollment.context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The per-app payloads of a context enrollment request, written as {"<appId>":{...}}.
 */
public class AppsList {
    private HashMap<String, EnrollmentPayload> apps;

    public HashMap<String, EnrollmentPayload> getApps() {
        return apps == null ? new HashMap<String, EnrollmentPayload>() : apps;
    }

    public void setApps(HashMap<String, EnrollmentPayload> apps) {
        this.apps = apps;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        for (String appId : getApps().keySet()) {
            jsonObj.put(appId, getApps().get(appId).toJson());
        }
        return jsonObj;
    }
}
