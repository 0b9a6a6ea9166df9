package com.zenrivio.csp.internal.base.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The input of getTokens: {"appId","userInfo","tokenType","serviceName","duration","authKey",
 * "authSecret","scope"}.
 */
public class TokenRequest {
    private String appId;
    private String userInfo;
    private int tokenType = -1;
    private String serviceName;
    private String duration;
    private String authKey;
    private String authSecret;
    private String scope;

    /**
     * Returns false when the input is not a JSON object. Missing strings stay null and a missing
     * tokenType stays -1.
     */
    public boolean parse(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            appId = jo.optString("appId", null);
            userInfo = jo.optString("userInfo", null);
            tokenType = jo.optInt("tokenType", -1);
            serviceName = jo.optString("serviceName", null);
            duration = jo.optString("duration", null);
            authKey = jo.optString("authKey", null);
            authSecret = jo.optString("authSecret", null);
            scope = jo.optString("scope", null);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public int getTokenType() {
        return tokenType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getDuration() {
        return duration;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getAuthSecret() {
        return authSecret;
    }

    public String getScope() {
        return scope;
    }
}
