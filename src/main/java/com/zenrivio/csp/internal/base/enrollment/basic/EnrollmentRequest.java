/*
 * Holds the client id and the previous and next nonces of one enrollment request and serialises
 * them to a JSON object with snake_case keys.
 */
package com.zenrivio.csp.internal.base.enrollment.basic;

import com.zenrivio.csp.internal.base.logging.LogManager;

import org.json.JSONObject;

public class EnrollmentRequest {

    private final static String logTag = EnrollmentRequest.class.getSimpleName();
    private String clientId;
    private String nextNonce;
    private String prevNonce;

    public String getClientId() {
        // Getters turn null into "", so toJson always writes all three keys as strings.
        return (clientId == null) ? "" : clientId;
    }

    public void setClientId(String value) {
        clientId = value;
    }

    public String getNextNonce() {
        return (nextNonce == null)? "" : nextNonce;
    }

    public void setNextNonce(String value) {
        nextNonce = value;
    }

    public String getPrevNonce() {
        return (prevNonce == null)? "" : prevNonce;
    }

    public void setPrevNonce(String value) {
        prevNonce = value;
    }

    /**
     * On any JSON exception the error is logged and "" is returned instead of throwing.
     */
    public String toJson() {
        String jsonObj = "";
        JSONObject obj = createJsonObject();
        try{
            obj.put("client_id", getClientId());
            obj.put("next_nonce", getNextNonce());
            obj.put("prev_nonce", getPrevNonce());
            jsonObj = obj.toString();
        }catch(Exception e){
            LogManager.error(logTag, "Exception in toJSON()" + e.getMessage());
        }

        return jsonObj;
    }

    /**
     * Public and overridable, so a subclass can supply the JSONObject that toJson fills.
     */
    public JSONObject createJsonObject() {
        return new JSONObject();
    }

}
