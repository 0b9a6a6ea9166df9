package com.zenrivio.csp.internal.base.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body for the server. toJson serializes it, including an app_list built from AppRequest
 * entries.
 */
public class ServerRequest {

    private ArrayList<AppRequest> appList;

    private String locale;
    private String clientId;
    private String nonce;
    private String op;
    private String sdkVersion;
    private String env;

    public ServerRequest() {
        appList = new ArrayList<AppRequest>();
    }

    /**
     * @return the locale
     */
    public String getLocale() {
        return locale == null ? "" : locale;
    }

    /**
     * @param value the locale to set
     */
    public void setLocale(String value) {
        this.locale = value;
    }

    /**
     * Replaces the application request list.
     */
    public void setAppList(ArrayList<AppRequest> appJsonList) {

        appList = appJsonList;
    }

    /**
     * @return the clientId
     */
    public String getClientId() {
        return clientId == null ? "" : clientId;
    }

    /**
     * @param clientId the clientId to set
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * @return the nonce
     */
    public String getNonce() {
        return nonce == null ? "" : nonce;
    }

    /**
     * @param nonce the nonce to set
     */
    public void setNonce(String nonce) {
        this.nonce = nonce;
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
     * @return the sdkVersion
     */
    public String getSdkVersion() {
        return sdkVersion == null ? "" : sdkVersion;
    }

    /**
     * @param sdkVersion the sdkVersion to set
     */
    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * Returns all items in application Request list.
     */
    public ArrayList<AppRequest> getAppList() {
        // After setAppList(null), this returns a new empty list each call; the list is not stored.
        return appList == null ? new ArrayList<AppRequest>() : appList;
    }

    public void setEnv(String value) {
        this.env = value;
    }

    /**
     * Returns the request data as a JSON string.
     */
    public String toJson() {

        String requestStr = "";
        try {
            JSONObject json = newJsonObject();
            json.put("locale", getLocale());
            json.put("client_id", getClientId());
            json.put("nonce", getNonce());
            json.put("op", getOp());
            json.put("sdk_version", getSdkVersion());
            // env has no "" default, so an unset env leaves the key out, unlike the other fields.
            json.put("env", env);

            // app_list is left out when there are no apps.
            if (getAppList().size()
                    > 0) {
                JSONArray appdata = new JSONArray();
                for (AppRequest item : getAppList()) {
                    appdata.put(item.toJson());
                }
                json.put("app_list", appdata);
            }
            // Reached only when every put succeeded; a JSONException returns "".
            requestStr = json.toString();
        } catch (JSONException e) {
            //ignore
        }

        return requestStr;
    }

    public JSONObject newJsonObject() {
        return new JSONObject();
    }
}
