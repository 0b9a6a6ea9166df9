package com.ixsarix.activation;

import android.content.Context;

import com.ixsarix.utils.CommonPhoneUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

/** The activation state, as the anti-theft code reads it. */
public class ActivationManager {

    /** For a request to the activation server (neither argument is needed for it). */
    public ActivationManager(Context context, Object unused) {
    }

    /** A server granted a licence. */
    public static boolean isActivated(Context context) {
        return StateManager.getInstance(context).isActivated();
    }

    /** Activated, with the licence agreement accepted: the protection may run. */
    public static boolean isReady(Context context) {
        StateManager state = StateManager.getInstance(context);
        return state.isActivated() && state.isEulaAccepted();
    }

    /** Registration was started and is not finished. */
    public static boolean isActivationPending(Context context) {
        return !isActivated(context) && StateManager.getInstance(context).isRegistrationPending();
    }

    /** The user must be told when the device is being located (a legal requirement of the region). */
    public static boolean shouldNotifyTracking(Context context) {
        return ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.LEGAL_REQUIREMENT_FLAG);
    }

    public static boolean isNetworkAvailable(Context context) {
        return CommonPhoneUtils.isNetworkAvailable(context);
    }

    /** Posts the parameters, form-encoded, to the activation server's url and returns the reply body. */
    public String sendRequest(String url, java.util.Hashtable<String, String> params) throws java.io.IOException {
        StringBuilder form = new StringBuilder();
        for (java.util.Map.Entry<String, String> param : params.entrySet()) {
            form.append(form.length() > 0 ? "&" : "").append(java.net.URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(java.net.URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
            if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("activation server answered " + connection.getResponseCode());
            }
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            java.io.InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
