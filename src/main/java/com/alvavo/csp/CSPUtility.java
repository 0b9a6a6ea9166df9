package com.alvavo.csp;

import android.content.Context;

import com.alvavo.cdc.CDCBaseTask;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.policy.PolicyManager;
import com.zenrivio.activation.mus.account.AccountStorage;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csp.cdc.CdcModule;
import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.common.callback.CspCallback;
import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.core.CoreModule;
import com.zenrivio.csp.core.model.SecurityTokenHolder;
import com.zenrivio.csp.core.model.SessionInfo;
import com.zenrivio.csp.resources.ResourceIds.StringIds;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The app's entry to the CSP SDK: each call runs as a {@link CSPTask} with the configured CSP
 * application id, and stores what the app keeps of the result in {@link PolicyManager}.
 */
public class CSPUtility {
    private static final String TAG = "CSPUtility";
    private static final String TOKEN_DURATION_SECONDS = "300";

    private static String getCspAppId(Context context) {
        return ConfigManager.getInstance(context).getCspApplicationId();
    }

    /**
     * Service discovery and client id: the client id and the discovered service URLs are stored;
     * a failed call uses up one of the retries left.
     */
    public static void invokeGetAppInfo(final Context context) {
        new CSPTask<ApiResponse>(context) {
            @Override
            protected ApiResponse doAction(CspClient client) {
                String request = "";
                try {
                    request = new JSONObject().put("application_id", getCspAppId(getApplicationContext()))
                            .put("op", "get").toString();
                } catch (JSONException e) {
                    Log2.warn(TAG, "getAppInfo request", e);
                }
                return CoreModule.api.getAppInfo2(client, request);
            }

            @Override
            protected void onTaskFinished(ApiResponse response) {
                PolicyManager policyManager = PolicyManager.getInstance2(getApplicationContext());
                try {
                    if (response != null && response.getStatus().isSuccess()) {
                        JSONObject session = new JSONArray(((SessionInfo) response).getToken()).getJSONObject(0);
                        policyManager.setClientId(session.getString("deviceid"));
                        policyManager.setServiceDiscoveryUrls(session.getJSONArray("urls").toString());
                        return;
                    }
                } catch (JSONException e) {
                    Log2.warn(TAG, "getAppInfo result", e);
                }
                policyManager.setAppInfoRetriesLeft(policyManager.getAppInfoRetriesLeft() - 1);
            }
        }.execute();
    }

    /**
     * Uploads the app's enrollment data (package, account and client ids) for context
     * enrollment.
     */
    public static void invokeSetEnrollmentData(final Context context) {
        new CSPTask<ApiResponse>(context) {
            @Override
            protected ApiResponse doAction(CspClient client) {
                Context ctx = getApplicationContext();
                PolicyManager policyManager = PolicyManager.getInstance2(ctx);
                String data = "";
                try {
                    JSONObject userInfo = new JSONObject()
                            .put(ctx.getString(StringIds.csp_my_account_id_key), policyManager.getAccountId())
                            .put(ctx.getString(StringIds.csp_client_id_key), policyManager.getClientId());
                    data = new JSONObject()
                            .put(ctx.getString(StringIds.csp_package_id_key), getPackageId(ctx))
                            .put(ctx.getString(StringIds.csp_user_info), userInfo).toString();
                } catch (JSONException e) {
                    Log2.warn(TAG, "enrollment data", e);
                }
                return CoreModule.api.setEnrollmentData2(client, getCspAppId(ctx), data, true);
            }
        }.execute();
    }

    /**
     * Initializes the cross-device console cache with the app and account ids; the outcome is
     * stored and told to {@link CDCInitializeObserver}.
     */
    public static void invokeCDCInitialize(final Context context) {
        new CDCBaseTask<ApiResponse>(context) {
            @Override
            protected ApiResponse doAction(CspClient client) {
                Context ctx = getApplicationContext();
                String init = "";
                try {
                    init = new JSONObject().put(ctx.getString(StringIds.cdc_app_id_key), getConfigValue())
                            .put(ctx.getString(StringIds.cdc_my_account_id_key),
                                    PolicyManager.getInstance2(ctx).getAccountId())
                            .put(ctx.getString(StringIds.csp_sub_ref_id_key),
                                    AccountStorage.getInstance(ctx).getMcSubscriptionHandle())
                            .put(ctx.getString(StringIds.cdc_caller_type_key), ctx.getString(StringIds.cdc_caller_type_value))
                            .toString();
                } catch (JSONException e) {
                    Log2.warn(TAG, "CDC initialize request", e);
                }
                return CdcModule.factory.newListResult(client, init);
            }

            @Override
            protected void onTaskFinished(ApiResponse response) {
                boolean success = response != null && response.getStatus().isSuccess();
                PolicyManager.getInstance2(getApplicationContext()).setCdcInitializeStatus(success);
                CDCInitializeObserver.getInstance(getApplicationContext()).notifyInitialized(success);
            }
        }.execute();
    }

    public static void invokeReportEvent(Context context, String eventJson) {
        new CSPReportEventTask(context, eventJson).execute();
    }

    /**
     * Signing tokens for a request described as {"appkey","sharedkey","method","body",
     * "security_type","security_version"}; the callback receives a SecurityTokenHolder (failed when
     * the SDK could not be reached).
     */
    public static void getToken(final Context context, final String request, final CspCallback callback) {
        new CSPTask<ApiResponse>(context) {
            @Override
            protected ApiResponse doAction(CspClient client) {
                String tokenRequest = "";
                try {
                    JSONObject in = new JSONObject(request);
                    tokenRequest = new JSONObject().put("appId", getCspAppId(getApplicationContext()))
                            .put("userInfo", in.optString("method") + "\n" + in.optString("body"))
                            .put("tokenType", in.optInt("security_type", -1))
                            .put("serviceName", in.optString("method"))
                            .put("duration", TOKEN_DURATION_SECONDS)
                            .put("authKey", in.optString("appkey"))
                            .put("authSecret", in.optString("sharedkey"))
                            .put("scope", in.optString("security_version")).toString();
                } catch (JSONException e) {
                    Log2.warn(TAG, "token request", e);
                }
                return CoreModule.api.getTokens2(client, tokenRequest);
            }

            @Override
            protected void onTaskFinished(ApiResponse response) {
                if (response == null) {
                    SecurityTokenHolder failed = new SecurityTokenHolder();
                    failed.setStatus(false);
                    response = failed;
                }
                callback.onResult(response);
            }
        }.execute();
    }

    /** The device language and country, e.g. "en-US". */
    public static String getCulture() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getPackageId(Context context) {
        return context.getPackageName();
    }
}
