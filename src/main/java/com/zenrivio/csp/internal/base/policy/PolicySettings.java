package com.zenrivio.csp.internal.base.policy;

import com.zenrivio.csp.internal.base.device.DataUtils2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The flat "policy_general_settings" of a policy, kept as a string map, with typed readers for
 * the settings the SDK uses. The section getters (getConfig, getInstrumentationPolicy,
 * getCdcSettings, getContextEnrollmentPolicy) are views over the same map.
 */
public class PolicySettings {
    private HashMap<String, String> paramMap = new HashMap<String, String>();

    /**
     * Loads a JSON object of settings; every value is kept as its string form.
     */
    public void loadSettings(String json) throws JSONException {
        JSONObject settings = new JSONObject(json);
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, settings.get(key).toString());
        }
        paramMap = map;
    }

    public JSONObject getGeneralSettings() {
        return new JSONObject(paramMap);
    }

    public HashMap<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(HashMap<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public void putParam(String key, String value) {
        paramMap.put(key, value);
    }

    private String getString(String key) {
        return DataUtils2.safeGet(paramMap, key);
    }

    private long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private int getInt(String key, int defaultValue) {
        return (int) getLong(key, defaultValue);
    }

    /**
     * "1" (any number above zero) or "true" count as on.
     */
    private boolean getFlag(String key) {
        String value = getString(key);
        return value != null && (getLong(key, 0) > 0 || Boolean.parseBoolean(value.trim()));
    }

    private ArrayList<String> getList(String key) {
        return DataUtils2.stringToList(getString(key), ",");
    }

    /** Seconds a stored policy stays fresh; negative when the policy does not say. */
    public int getExpiry() {
        return getInt("policy_expiry", -1);
    }

    public void setExpiry(int expiry) {
        putParam("policy_expiry", String.valueOf(expiry));
    }

    public int getRefreshInterval() {
        return getInt("policy_refresh_interval", 0);
    }

    public int getMaxNonces() {
        return getInt("max_nonces", 10);
    }

    public int getImmediateDelay() {
        return getInt("context_immediate_delay", 0);
    }

    public int getRegularDelay() {
        return getInt("context_regular_delay", 0);
    }

    public boolean isRootEnabled() {
        return getFlag("context_root_enabled");
    }

    public String getRootItems() {
        return getString("context_root_items") == null ? "" : getString("context_root_items");
    }

    public boolean isAdditionalInfoEnabled() {
        return getFlag("context_additional_info_enabled");
    }

    public String getAdditionalInfoItems() {
        return getString("context_additional_info_items") == null ? "" : getString("context_additional_info_items");
    }

    public String getModuleMapping() {
        return getString("module_mapping");
    }

    public ArrayList<String> getQueueList() {
        return getList("queue_names");
    }

    public String getQueueNames() {
        return getString("queue_names");
    }

    public ArrayList<String> getPipeList() {
        return getList("upload_url");
    }

    public ArrayList<String> getTagList() {
        return getList("raw_columnnames");
    }

    public int getUploadFlags() {
        return getInt("upload_flags", 0);
    }

    public String getEventTypes() {
        return getString("event_types");
    }

    public boolean isEventEnabled() {
        return getFlag("event_enabled");
    }

    public boolean isFlagB() {
        return getFlag("arefilters_blacklist");
    }

    public boolean isFlagL() {
        return getFlag("size_restriction_enabled");
    }

    public boolean isFlagN() {
        return getFlag("reject_report_enabled");
    }

    public int getDefaultUploadInterval() {
        return getInt("default_upload_interval", 86400);
    }

    /** Offline-enrollment retry interval in seconds (0 when unset). */
    public int getCount() {
        return getInt("offline_enroll_interval", 0);
    }

    public PolicySettings getConfig() {
        return this;
    }

    public PolicySettings getInstrumentationPolicy() {
        return this;
    }

    public PolicySettings getCdcSettings() {
        return this;
    }

    public PolicySettings getContextEnrollmentPolicy() {
        return this;
    }

    public boolean isRandomizationEnabled() {
        return getFlag("randomization_enabled");
    }

    public int getRandomizationDelayHours() {
        return getInt("randomization_delay_hours", 0);
    }

    /** "fromHour,toHour" */
    public String getRandomizationRange() {
        return getString("randomization_range");
    }

    public boolean isRnFlagEnabled() {
        return getFlag("randomization_flag");
    }

    public boolean isExponentialRetryEnabled() {
        return getFlag("exponential_retry_enabled");
    }

    public boolean isErFlagEnabled() {
        return getFlag("exponential_retry_flag");
    }

    public String getRetryIntervals() {
        return getString("retry_intervals");
    }

    public long getUploadFrequency() {
        return getLong("instru_upload_frequency", 0);
    }

    public long getSyncFrequency() {
        return getLong("instru_sync_frequency", 0);
    }

    public long getDiscoveredDeviceInterval() {
        return getLong("cdc_discovered_device_interval", 30);
    }

    public long getDefaultRefreshInterval() {
        return getLong("cdc_default_refresh_interval", 30);
    }

    public long getContextUploadInterval() {
        return getLong("context_upload_interval", 0);
    }

    public String getContextFtList() {
        return getString("context_ft_list");
    }

    public boolean isFcAggregationEnabled() {
        return getFlag("fc_aggregation_enabled");
    }

    /** "component:flag,..." */
    public String getComponentToFlag() {
        return getString("component_to_flag");
    }

    /** "event:threshold,..." */
    public String getEventThresholds() {
        return getString("event_thresholds");
    }
}
