/*
 * Holds the retry settings retry_type, http_method and randomize as strings. loadFromJson reads
 * them from JSON text, and toJson writes them back under the same keys.
 */
package com.zenrivio.csp.internal.base.request;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

import org.json.JSONObject;

public class RetryConfig {

    private static final String TAG = RetryConfig.class.getSimpleName();
    private String retryType;
    private String httpMethod;
    private String randomize;

    /**
     * @return the retryType
     */
    public String getRetryType() {
        return retryType;
    }

    /**
     * @param retryType the retryType to set
     */
    public void setRetryType(String retryType) {
        this.retryType = retryType;
    }

    /**
     * @return the httpMethod
     */
    public String getHttpMethod() {
        return httpMethod;
    }

    /**
     * @param httpMethod the httpMethod to set
     */
    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * @return the randomize
     */
    public String getRandomize() {
        return randomize;
    }

    /**
     * @param randomize the randomize to set
     */
    public void setRandomize(String randomize) {
        this.randomize = randomize;
    }

    public JSONObject toJson() {

        JSONObject jsonObject = newJsonObject();

        try {

            jsonObject.put("retry_type", getRetryType());
            jsonObject.put("http_method", getHttpMethod());
            // With org.json, putting a null value removes the key, so fields that were never set
            // are left out of the output.
            jsonObject.put("randomize", getRandomize());
        } catch (Exception e) {
            LogManager.error(TAG, "Exception in toJSON()" + e.getMessage());
        }

        return jsonObject;

    }

    /**
     * removeString returns null for a missing key, so each absent key resets its field to null. If
     * the text cannot be parsed, loadJson throws CspGeneralException, which is logged, and the
     * fields keep their previous values.
     */
    protected void loadFromJson(String data) {

        JsonExtractor jsonExtractor = newJsonExtractor();
        try {
            jsonExtractor.loadJson(data, false);
            this.setRetryType(jsonExtractor.removeString("retry_type"));
            this.setHttpMethod(jsonExtractor.removeString("http_method"));
            this.setRandomize(jsonExtractor.removeString("randomize"));
        } catch (CspGeneralException e) {
            LogManager.error(TAG, "Exception in loadCspAdditionalParams :" + e.getMessage());
        }

    }

    /**
     * An overridable factory, so a subclass can supply a different extractor or object.
     */
    public JsonExtractor newJsonExtractor() {
        return new JsonExtractor();
    }

    public JSONObject newJsonObject() {
        return new JSONObject();
    }
}
