/*
 * Holds the client id, nonce and expiry time of an enrollment token and fills them from a JSON
 * response through JsonExtractor.
 */
package com.zenrivio.csp.internal.base.enrollment;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

public class EnrollmentToken {
    private static final String logTag = EnrollmentToken.class.getSimpleName();

    /**
     * Expiry as a Unix time in seconds, which EnrollmentInfo.isExpired compares against the
     * current time.
     */
    private long ttl ; //expiry time
    private String clientId ;
    private String nonce ;

    public EnrollmentToken() {
    }

    public String getClientId() { return clientId; }
    public void setTtl(long ttl){
        this.ttl = ttl;
    }
    public void setClientId(String clientId1) {
        clientId = clientId1;
    }
    public String getNonce() { return nonce; }
    public void setNonce(String nonce1) {
        nonce = nonce1;
    }
    public long getTtl() {
        return ttl;
    }

    /**
     * Parses the JSON, then reads client_id, nonce and ttl in that order. Returns false when any
     * step throws. Fields set before the failure keep their new values, so a failed load can leave
     * the token partly updated.
     */
    public boolean load(String json) {
        boolean result = true;
        JsonExtractor etl = newLoader();
        try {
            etl.loadJson(json, false);
            setClientId(etl.extractString("client_id", true, false, false));
            nonce = etl.extractString("nonce", true,false,
                    false);
            setNonce(nonce);
            setTtl(etl.getLong("ttl",true,false));
        } catch (Exception e) {
            LogManager.error(logTag,"Exception in load :"+e.getMessage());
            result = false;
        }

        return result;
    }
    /**
     * Gives the text stored in the ttl column, the same form that loadEnrollment parses back.
     */
    public String getTtlAsString() {
        return String.valueOf(ttl);
    }

    public JsonExtractor newLoader(){
        return new JsonExtractor();
    }
}
