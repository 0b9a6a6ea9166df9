/*
 * Static helpers for MUS requests. getAffId resolves an affiliate id from config, with a
 * phone-utility fallback. addAccountInfo and putHandleValue copy identifiers from AccountStorage
 * into a JSONObject, setCspTokenHeaders fetches CSP tokens through CspTokenManager and sets each
 * one as a request header, and toHex renders bytes as lowercase hex.
 */
package com.zenrivio.activation.mus.support;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csp.internal.constants.SecurityToken;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class

MusRequestUtils {

    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
                    'b', 'c', 'd', 'e', 'f'};

    private static final String TAG = MusRequestUtils.class.getSimpleName();

    public static String getAffId(Context context) {
        String affId = null;
        ConfigManager configManager = ConfigManager.getInstance(context);
        try {
            affId = configManager.getConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED).getValue();
        } catch (UseConfigSpecificMethod e) {
            e.printStackTrace();
        }

        // The literal text "null" counts as empty; a UseConfigSpecificMethod failure above also
        // leaves affId null and lands here.
        if (TextUtils.isEmpty(affId) || affId.equalsIgnoreCase("null"))

        {
            affId = CommonPhoneUtils.getAffIdSkuPair(context);
        }
        if (!TextUtils.isEmpty(affId)) {
            // Only the text before the first comma is kept; without a comma the whole value is.
            if (affId.indexOf(",") >= 0) {
                // Example: "1234,SKU9" gives "1234". When neither source yields a value, the id
                // defaults to "0".
                affId = affId.substring(0, affId.indexOf(","));
            }
        } else {
            affId = "0";
        }
        return affId;
    }

    /**
     * A null requestInfo is replaced by a new object; otherwise the one passed in is changed in
     * place and returned. If a put throws, the remaining fields are skipped but the object is
     * still returned.
     */
    public static JSONObject addAccountInfo(Context context, JSONObject requestInfo,
                    String deviceIdKey) {

        if (requestInfo == null)
            requestInfo = new JSONObject();

        com.zenrivio.activation.mus.account.AccountStorage accs =
                        com.zenrivio.activation.mus.account.AccountStorage.getInstance(context);
        try {
            requestInfo.put("affid", getAffId(context));
            // The account id goes under a key chosen by the caller; getDeviceInfo uses "deviceid".
            requestInfo.put(deviceIdKey, accs.getAccountId());
            requestInfo.put("mcaccounthandle", accs.getMcAccountHandle());
            requestInfo.put("mcsubscriptionhandle", accs.getMcSubscriptionHandle());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestInfo;
    }

    /**
     * requestInfo must be non-null; unlike addAccountInfo, this method does not create one.
     */
    public static void putHandleValue(Context context, String key, JSONObject requestInfo) {
        com.zenrivio.activation.mus.account.AccountStorage accs =
                        com.zenrivio.activation.mus.account.AccountStorage.getInstance(context);
        try {
            requestInfo.put(key, accs.getAlSubscriberHandle());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setCspTokenHeaders(Context mContext, HttpURLConnection httpUrlConnection,
                    String request) {
        CspTokenManager manager = CspTokenManager.getInstance(mContext);

        CspTokenManager.CspRequest cspRequest = manager.newRequest();
        // The token is requested for POST when there is a body and for GET when request is null,
        // over the same body the caller sends.
        cspRequest.setBody(request).setMethod(request != null ? "POST" : "GET");
        SecurityToken[] tokens = manager.requestTokens(cspRequest);
        // With null tokens no headers are added and the connection proceeds without them.
        if (tokens != null) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "setCSPSecurityTokens token length :" + tokens.length);
            }

            for (SecurityToken securityToken : tokens) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, securityToken.getKey() + "=***");
                }
                httpUrlConnection.setRequestProperty(securityToken.getKey(),
                                securityToken.getValue());
            }
        }
    }

    public static char[] toHex(byte[] input) {
        final int l = input.length;
        final char[] out = new char[l << 1];
        for (int i = 0, j = 0; i < l; i++) {
            // Masking before the shift keeps sign extension out of the index: byte 0xA5 (-91)
            // gives 'a' then '5', and the output is always twice the input length.
            out[j++] = HEX_DIGITS[(0xF0 & input[i]) >>> 4];
            out[j++] = HEX_DIGITS[(0x0F & input[i])];
        }
        return out;
    }

    public static JSONObject getDeviceInfo(Context context) {
        return addAccountInfo(context, null, "deviceid");
    }
}
