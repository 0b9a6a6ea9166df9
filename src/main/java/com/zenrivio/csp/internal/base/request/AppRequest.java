/*
 * Represents one entry in a server request's application list. toJson builds a JSON object with
 * application_id and pp_version (empty strings when unset) and, only when routing parameters
 * exist, a nested routing_params object.
 */
package com.zenrivio.csp.internal.base.request;

import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Payload item for the app list of a server request.
 */
public class AppRequest {

    private String appId;
    private String ppVersion;
    private HashMap<String,String> routingParams;

    public String getAppId() {
        return appId == null ? "" : appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRoutingParams(HashMap<String, String> routingParams) {
        this.routingParams = routingParams;

    }

    /**
     * @return the ppVersion
     */
    public String getPpVersion() {
        return ppVersion == null ? "" : ppVersion;
    }

    /**
     * @param ppVersion the ppVersion to set
     */
    public void setPpVersion(String ppVersion) {
        this.ppVersion = ppVersion;
    }

    /**
     * @return the routing params
     */
    public HashMap<String, String> getRoutingParams() {

        return routingParams == null ? new HashMap<String, String>() : routingParams;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = newJsonObject();
        try {
            jsonObject.put("application_id", getAppId());
            jsonObject.put("pp_version", getPpVersion());

            // A null or empty map omits routing_params entirely rather than writing an empty
            // object.
            if (getRoutingParams().size()
                    > 0) {
                JSONObject routingParamsObj = newJsonObject();
                Iterator<?> keys = getRoutingParams().keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Each entry is copied into the nested object with its key unchanged.
                    routingParamsObj.put(key, getRoutingParams().get(key));
                }
                jsonObject.put("routing_params", routingParamsObj);
            }
        } catch (Exception e) {
            // On failure the partly filled object is still returned, never null.
            LogManager.error("CspAppRequest",
                    "Exception in getCSPServerInfo :" + e.getMessage());
        }
        return jsonObject;
    }

    public JSONObject newJsonObject() {
        return new JSONObject();
    }

}
