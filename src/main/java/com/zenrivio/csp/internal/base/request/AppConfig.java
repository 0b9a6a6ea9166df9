/*
 * Holds one application's configuration as read from a JSON object. load parses the text with a
 * JsonExtractor and copies application_id, op, pp_version, device_id_callback and routing_params
 * into the fields. The getters turn a null field into an empty string or an empty map, so callers
 * need no null checks. The loaded flag changes only through setLoaded; load does not touch it.
 */
package com.zenrivio.csp.internal.base.request;

import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.HashMap;

public class AppConfig {

    private String appId;
    private String op;
    private String ppVersion;
    private String deviceIdCallback;
    private HashMap<String, String> routingParams;
    private boolean loaded = false;

    private static final String TAG = AppConfig.class.getSimpleName();

    public String getAppId() {
        return appId == null ? "" : appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRoutingParams(HashMap<String, String> routingParams) {
        this.routingParams = routingParams;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * @return the op
     */
    public String getOp() {
        return op == null ? "" : op;
    }

    /**
     * @param op the op to set
     */
    public void setOp(String op) {
        this.op = op;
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
     * @return the deviceIdCallback
     */
    public String getDeviceIdCallback() {
        return deviceIdCallback == null ? "" : deviceIdCallback;
    }

    /**
     * @param deviceIdCallback the deviceIdCallback to set
     */
    public void setDeviceIdCallback(String deviceIdCallback) {
        this.deviceIdCallback = deviceIdCallback;
    }

    /**
     * @return the routingParams
     */
    public HashMap<String, String> getRoutingParams() {
        // With no map set, each call returns a new empty map, so entries put into that returned
        // map are not kept in this object.
        return routingParams == null ? new HashMap<String, String>() : routingParams;
    }

    /**
     * Loads structure data from JSON.
     *
     * @param json JSON text to load the values from
     * @return true if load is OK otherwise false
     */
    public boolean load(String json) {
        // Stays false unless every step through routing_params completes without an exception.
        boolean result = false;

        // Obtained through an overridable factory method, so a subclass can supply a different
        // extractor.
        JsonExtractor jsonExtractor = newJsonExtractor();
        try {
            //default json object
            jsonExtractor.loadJson(json, false);

            // application_id is mandatory: extractString throws CspGeneralException when the key
            // is missing or its value is empty. That skips setAppId, and load returns false.
            setAppId(
                    jsonExtractor.extractString("application_id", true, false, false));
            // appId is already stored when this check runs, so a failed check leaves it set while
            // the remaining fields keep their old values.
            if (!DatabaseSetup.isValidLength(appId)) {
                LogManager.error(TAG, "App Id length greater than 64 in load()");
            } else {
                // op is also mandatory. A throw here leaves the new appId in place, so a failed
                // load can still have changed earlier fields.
                setOp(jsonExtractor
                        .extractString("op", true, false, false));
                // Optional keys come back as "" when absent, because extractString returns "" for
                // a missing key when the value is not mandatory.
                setPpVersion(
                        jsonExtractor.extractString("pp_version", false, false, false));
                setDeviceIdCallback(
                        jsonExtractor.extractString("device_id_callback", false, false, false));
                // The value must be the text of a JSON object. Values are trimmed, and a missing
                // key or an unparsable value yields an empty map instead of an exception.
                setRoutingParams(
                        jsonExtractor.getStringMap("routing_params", false));
                result = true;
            }
        } catch (Exception e) {
            LogManager.error(TAG, "Exception in load :" + e.getMessage());
        }
        return result;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public JsonExtractor newJsonExtractor() {
        return new JsonExtractor();
    }
}
