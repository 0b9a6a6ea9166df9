package com.zenrivio.csp.internal.base.request;

import com.zenrivio.csp.internal.base.http.UrlUtils;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

import org.json.JSONObject;

/**
 * Service info item: a service name with its primary and secondary URLs, refresh type and
 * additional params.<br>
 * JSON keys: service_name, primary_url, secondary_url, refresh_type and additional_params
 * (a JSON string with retry_type, http_method and randomize).
 */
public class ServiceInfo {

    private static final String TAG = ServiceInfo.class.getSimpleName();
    /**
     * <code>serviceName</code> is key for service-URL map.
     */
    private String serviceName;
    /**
     * <code>primaryURL</code> is primary URL to be used by a service.
     */
    private String primaryUrl;
    /**
     * <code>secondaryURL</code> is secondary/backup URL to be used by a service.
     */
    private String secondaryUrl;
    /**
     * <code>refreshType</code> is refresh type to be used by a service.
     */
    private String refreshType;

    /**
     * <code>additionalParams</code> is to hold Additional Params.
     */
    private RetryConfig additionalParams;

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @param serviceName the serviceName to set
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setAdditionalParams(RetryConfig additionalParams) {
        this.additionalParams = additionalParams;
    }

    /**
     * @return the primaryURL
     */
    public String getPrimaryUrl() {
        return primaryUrl;
    }

    /**
     * @param primaryUrl the primary URL to set
     */
    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    /**
     * @return the secondary URL
     */
    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    /**
     * @param secondaryUrl the secondary URL to set
     */
    public void setSecondaryUrl(String secondaryUrl) {
        this.secondaryUrl = secondaryUrl;
    }

    /**
     * @return the refresh type
     */
    public String getRefreshType() {
        return refreshType;
    }

    /**
     * @param refreshType the refresh type to set
     */
    public void setRefreshType(String refreshType) {
        this.refreshType = refreshType;
    }

    /**
     * @return the additionalParams
     */
    public RetryConfig getAdditionalParams() {
        if (additionalParams == null) {
            // Created on first access, so toJson always writes additional_params even when nothing
            // was loaded.
            additionalParams = newRetryConfig();
        }
        return additionalParams;
    }

    /**
     * Loads service info data from JSON.
     */
    public boolean load(String jsonStr) {
        // Starts true; any exception below, including a missing mandatory key, turns it false.
        boolean result = true;

        JsonExtractor jsonExtractor = newJsonExtractor();
        try {
            //default json object
            jsonExtractor.loadJson(jsonStr, false);

            //Mandatory params
            setServiceName(jsonExtractor.extractString("service_name", true, false, false));
            // service_name and primary_url are mandatory. A missing one ends the load with false
            // and leaves later fields unset.
            setPrimaryUrl(
                    UrlUtils.normalizeBaseUrl(jsonExtractor.extractString("primary_url", true, false, false)));

            //Optional paramaters
            setSecondaryUrl(
                    UrlUtils.normalizeBaseUrl(jsonExtractor.extractString("secondary_url", false, false, false)));
            setRefreshType(
                    jsonExtractor.extractString("refresh_type", false, false, false));

            // The nested value may be JSON text or an object, since both reach here as text.
            String additionalParams = jsonExtractor.extractString("additional_params", false, false, false);

            // A JSON null comes out of extractString as "null", so that text is skipped as well.
            if (additionalParams != null
                    && !additionalParams.isEmpty() && !additionalParams.equalsIgnoreCase("null")) {
                // Errors inside are only logged, so a bad additional_params still lets load return
                // true.
                getAdditionalParams().loadFromJson(additionalParams);
            }

        } catch (Exception e) {
            LogManager.error(TAG, "Exception in load :" + e.getMessage());
            result = false;
        }
        return result;
    }

    public JSONObject toJson() {

        JSONObject jsonObject = newJsonObject();

        try {
            jsonObject.put("service_name", getServiceName());
            jsonObject.put("primary_url", getPrimaryUrl());
            // org.json leaves out fields that are null.
            jsonObject.put("secondary_url", getSecondaryUrl());
            jsonObject.put("refresh_type", getRefreshType());
            // Written as JSON text, not as a nested object; load accepts either form.
            jsonObject.put("additional_params", getAdditionalParams().toJson().toString());

        } catch (Exception e) {
            // Errors are logged and the partly built object is returned.
            LogManager.error(TAG, "Exception in toJSON()");
        }

        return jsonObject;
    }

    public JsonExtractor newJsonExtractor() {
        return new JsonExtractor();
    }

    public RetryConfig newRetryConfig() {
        return new RetryConfig();
    }

    public JSONObject newJsonObject() {
        return new JSONObject();
    }

}
