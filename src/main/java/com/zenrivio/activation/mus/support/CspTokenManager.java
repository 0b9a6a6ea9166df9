/*
 * Turns a request description into CSP security tokens used to sign outgoing HTTP requests. One
 * process-wide instance reads the app key and shared key from ConfigManager when it is created.
 * newRequest seeds a CspRequest JSON builder with those keys and fixed defaults, and requestTokens
 * serializes the builder and passes the string to fetchTokens. fetchTokens calls
 * CSPUtility.getToken, which answers through a callback, and turns that answer into a blocking
 * return value in which null covers every failure.
 */
package com.zenrivio.activation.mus.support;

import android.content.Context;
import android.util.Log;

import com.alvavo.csp.CSPUtility;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csp.common.callback.CspCallback;
import com.zenrivio.csp.core.model.SecurityTokenHolder;
import com.zenrivio.csp.internal.constants.SecurityToken;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class CspTokenManager {

    private final static String TAG = CspTokenManager.class.getSimpleName();
    /**
     * Created lazily by getInstance; the keys it holds are never reloaded, so config changes made
     * after creation are not seen.
     */
    private static CspTokenManager instance;

    private String mAppKey;
    private String mSharedKey;
    private Context mContext;

    private CspTokenManager(Context context) {
        // The application context is kept rather than the caller's, so the long-lived singleton
        // does not hold on to an Activity or Service.
        mContext = context.getApplicationContext();
        ConfigManager configManager = ConfigManager.getInstance(mContext);
        mAppKey = configManager.getStringConfig(ConfigManager.Configuration.CSP_APP_KEY);
        mSharedKey = configManager.getStringConfig(ConfigManager.Configuration.CSP_SHARED_KEY);
    }

    /**
     * Only the first caller's context is used; later calls return the existing instance whatever
     * context they pass. The second null check inside the lock stops two threads that both saw
     * null from each building an instance.
     */
    public static CspTokenManager getInstance(Context context) {
        if (null == instance) {
            synchronized (CspTokenManager.class) {
                if (null == instance) {
                    instance = new CspTokenManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the tokens from a successful callback, or null when the status is not success or
     * when any exception is thrown, including interruption while waiting.
     */
    private SecurityToken[] fetchTokens(String request) {
        SecurityToken[] cspTokens = null;
        try {
            // Blocks until the CSP callback has delivered the tokens
            final CountDownLatch l = new CountDownLatch(1);
            // A one-element holder lets the anonymous callback hand back its result, since it can
            // only capture effectively final locals; the countDown/await pair makes that write
            // visible to the waiting thread.
            final SecurityToken[][] received = new SecurityToken[1][];
            CSPUtility.getToken(mContext, request, new CspCallback() {
                public void handleCallback(SecurityTokenHolder holder) {
                    if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, "getCSPSecurityTokens callback received:" + holder);
                    }
                    if(holder.getStatus().isSuccess()) {
                        received[0] = holder.getTokens();
                    }
                    // Counted down whether or not the status was success, so a failed request
                    // still releases the waiting thread, which then sees null.
                    l.countDown();
                }

                @Override
                public void onResult(Object result) {
                    handleCallback((SecurityTokenHolder) result);
                }
            });

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "getCSPSecurityTokens waiting to generate token");
            }

            // await has no timeout: the calling thread stays here until the callback runs.
            l.await();
            cspTokens = received[0];
            if (Log2.isLoggable(TAG, 3)) {
                Log2.debug(TAG, "getCSPSecurityTokens csp token returned :" + cspTokens);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cspTokens;
    }

    /**
     * Each call returns a new builder preset with the stored keys, method GET, security version
     * V1, security type 1, padding length 6 and hash count 1000; callers override fields through
     * the chained setters.
     */
    public CspTokenManager.CspRequest newRequest() {
        return new CspTokenManager.CspRequest(mAppKey, mSharedKey).setMethod("GET")
                        .setSecurityVersion("V1").setSecurityType(1).setPaddingLength(6)
                        .setHashCount(1000);
    }

    public SecurityToken[] requestTokens(CspRequest request) {
        if (request == null)
            return null;
        String req = request.toJson();

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "getCSPSecurityTokens Req length:" + req.length());
        }

        return fetchTokens(req);
    }

    /**
     * Inner class whose private constructor means instances come only from newRequest; each setter
     * writes one JSON field and returns this so calls can be chained.
     */
    public class CspRequest {
        private final String tag = CspRequest.class.getSimpleName();
        private JSONObject jsonObject;

        private CspRequest(String appKey, String sharedKey) {
            jsonObject = new JSONObject();
            setAppKey(appKey).setSharedKey(sharedKey);
        }

        /**
         * JSONException is logged at INFO and swallowed, so a failed put leaves the field absent
         * and the chain carries on.
         */
        private void putInt(String key, int value) {
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                if (Log2.isLoggable(tag, Log.INFO)) {
                    Log2.info(tag, "putJsonKeyValue int, exception" + e);
                }
            }
        }

        private void putString(String key, String value) {
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                if (Log2.isLoggable(tag, Log.INFO)) {
                    Log2.info(tag, "putJsonKeyValue string, exception" + e);
                }
            }
        }

        public CspRequest setHashCount(int hashCount) {
            // Removing the old value first means a put that fails leaves no stale value under the
            // key; every setter follows the same pattern.
            jsonObject.remove("secure_hash_count");
            putInt("secure_hash_count", hashCount);
            return this;
        }

        public CspRequest setMethod(String method) {
            jsonObject.remove("method");
            putString("method", method);
            return this;
        }

        public String toJson() {
            return jsonObject.toString();
        }

        public CspRequest setPaddingLength(int paddingLength) {
            jsonObject.remove("secure_padding_length");
            putInt("secure_padding_length", paddingLength);
            return this;
        }

        public CspRequest setBody(String body) {
            jsonObject.remove("body");
            putString("body", body);
            return this;
        }

        public CspRequest setSecurityType(int securityType) {
            jsonObject.remove("security_type");
            putInt("security_type", securityType);
            return this;
        }

        public CspRequest setSecurityVersion(String securityVersion) {
            jsonObject.remove("security_version");
            putString("security_version", securityVersion);
            return this;
        }

        public CspRequest setAppKey(String appKey) {
            jsonObject.remove("appkey");
            putString("appkey", appKey);
            return this;
        }

        public CspRequest setSharedKey(String sharedKey) {
            jsonObject.remove("sharedkey");
            putString("sharedkey", sharedKey);
            return this;
        }
    }
}
