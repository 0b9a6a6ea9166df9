package com.zenrivio.activation;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.QuaveVexIntents;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sends what the activation screen collected (PIN, e-mail, phone number) to the activation server
 * (the setting OOBE_ACTIVATION_WEB_URL) and hands its answer back to the screen. Only "SUCCESS" "1"
 * activates: the licence, PIN hash and account the server gave are stored and the activation ends.
 * Any other answer shows its dialog (FAILURE_REASON 12, the PIN, sends the screen back to PIN entry,
 * state 2) and changes no licence.
 */
public final class ActivationController {
    private static final String TAG = "ActivationController";
    private static ActivationController instance;

    private final Context context;
    private volatile ActivationActivity activity;

    private ActivationController(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivationController getInstance(Context context) {
        if (instance == null) {
            instance = new ActivationController(context);
        }
        return instance;
    }

    /** The screen that shows the activation's answers; null once it is gone. */
    void setActivity(ActivationActivity activity) {
        this.activity = activity;
    }

    void moveToState(final int state) {
        final ActivationActivity screen = activity;
        if (screen != null) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    screen.setState(state);
                }
            });
        }
    }

    /** showPinPopup asks for the PIN creation confirmation first, a screen this build does not have. */
    public void sendActivation(final boolean showPinPopup) {
        final JSONObject request = buildRequest();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onAnswer(post(request.toString()));
            }
        });
    }

    private JSONObject buildRequest() {
        RegPolicyManager storage = RegPolicyManager.getInstance(context);
        JSONObject request = new JSONObject();
        ActivationActivity screen = activity;
        try {
            request.put("PLATFORM", "Android").put("MODEL_NAME", Build.MODEL)
                    .put("LOCALE", Locale.getDefault().toString())
                    .put("BRANDING_ID", new DynamicBrandingConfig(context).getBrandingId())
                    .put("INSTALL_ID", storage.getBrandingIid())
                    .put("EMAIL", storage.getUserEmail())
                    .put("MSISDN", MsisdnStore.getInstance(context).getMsisdn());
            if (screen != null && !TextUtils.isEmpty(screen.pinData.getPin())) {
                request.put("MASTER_PIN", screen.pinData.getPin());
            }
        } catch (Exception e) {
            Log2.warn(TAG, "buildRequest", e);
        }
        return request;
    }

    /** The server's answer, or null when there is none. */
    private String post(String body) {
        String url = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.OOBE_ACTIVATION_WEB_URL);
        HttpURLConnection connection = null;
        try {
            connection = new NetworkManagerDelegate(context).openConnection2(new URL(url));
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } catch (Exception e) {
            Log2.warn(TAG, "post", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void onAnswer(String answer) {
        Constants.DialogID result = Constants.DialogID.ACTIVATION_ERROR_TIMEOUT;
        try {
            if (answer != null) {
                JSONObject json = new JSONObject(answer);
                if ("1".equals(json.optString("SUCCESS"))) {
                    store(json);
                    result = Constants.DialogID.ACTIVATION_SUCCESS;
                } else if ("12".equals(json.optString("FAILURE_REASON"))) {
                    result = Constants.DialogID.PIN_INCORRECT;
                    moveToState(2);
                } else if ("10".equals(json.optString("FAILURE_REASON"))) {
                    result = Constants.DialogID.ACTIVATION_ERROR_L_DUPLICATE_IMEI;
                } else {
                    result = Constants.DialogID.ACTIVATION_ERROR_GET_LICENSE_FAILED_AUTHENTICATION;
                }
            }
        } catch (Exception e) {
            Log2.warn(TAG, "onAnswer", e);
            result = Constants.DialogID.ACTIVATION_ERROR_DATA_LOSS;
        }
        final Constants.DialogID shown = result;
        final ActivationActivity screen = activity;
        if (screen != null) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    if (shown == Constants.DialogID.ACTIVATION_SUCCESS) {
                        screen.finish();
                    } else {
                        PinInputHelper.getInstance(screen, screen).showErrorDialog(screen, shown, false);
                    }
                }
            });
        }
    }

    /** Keeps the licence and account the server gave, then ends the activation. */
    private void store(JSONObject json) throws Exception {
        RegPolicyManager storage = RegPolicyManager.getInstance(context);
        ConfigManager.getInstance(context).setSubscription(json.getString("SUBSCRIPTION_TYPE"),
                Long.parseLong(json.getString("SUBSCRIPTION_EXPIRY")) * 1000L, System.currentTimeMillis(), true);
        String pinHash = json.optString("PIN_HASH");
        if (!TextUtils.isEmpty(pinHash) && !"null".equalsIgnoreCase(pinHash)) {
            storage.setUserPinAndNotify(pinHash);
        }
        storage.setRegistrationComplete(true);
        context.sendBroadcast(QuaveVexIntents.ACTIVATION_COMPLETE.getIntent(context));
        ActivationManager.getInstance(context).finish();
    }
}
