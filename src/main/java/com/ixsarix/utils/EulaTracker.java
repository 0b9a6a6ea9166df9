/*
 * Records that the user accepted the EULA and privacy policy, and links that acceptance to an
 * account, by sending encrypted JSON to a configured server and storing the outcome in
 * StateManager flags. postRequest("2") sends the acceptance payload, and a successful reply sets
 * the track-success flag and cancels the daily alarm that scheduleEulaTask set up.
 * postRequest("3") sends the account payload only after a successful "2" and when a user id
 * exists. A license change, delivered through the observer that registerLicenseObserver adds,
 * triggers "3" once per process. Every request runs off the calling thread through TaskExecutor,
 * and its result is visible only through the StateManager flags.
 */
package com.ixsarix.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.provider.ProviderLocator;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker2;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EulaTracker implements Component {
    private Context appContext;
    private static final String logTag = EulaTracker.class.getSimpleName();
    /**
     * Static, so it is shared by every instance in the process: once any instance posts the "3"
     * request after a license change, later changes on any instance skip it until the process
     * restarts.
     */
    private static boolean mergeRequestSent = false;
    private AlarmManager eulaAlarmManager;
    private PendingIntent eulaAlarmIntent;
    private AlarmManager privacyAlarmManager;
    private PendingIntent privacyAlarmIntent;

    private final String contextTypeKey = "ContextType";
    private final String contextTypeValueKey = "ContextTypeValue";
    private final String actionTypeKey = "ActionType";
    private final String acceptanceTypeKey = "AcceptanceType";
    private final String viewTypeKey = "ViewType";
    private final String applicationKey = "Application";
    private final String affiliateIdKey = "AffiliateId";
    private final String packageIdKey = "PackageId";
    private final String contextAdditionalInfoKey = "ContextAdditionalInfo";
    private final String hashedInputKey = "HashedInput";
    private final String requestDetailsKey = "RequestDetails";
    private final String accountIdKey = "AccountId";
    private final int defaultStatus = 1;
    private final String errorCodeKey = "ErrorCode";
    private final String descriptionKey = "Description";
    private final String errorMessageKey = "ErrorMessage";
    private final String trackingTypeKey = "TrackingType";
    private final String versionKey = "Version";
    private final String eulaTrackingValue = "EULA";
    private final String privacyPolicyTrackingValue = "PRIVACYPOLICY";
    private final String affiliateIdValue = "AffiliateId";
    private final String packageIdValue = "PackageId";
    private final String cultureKey = "Culture";
    private final String functionalityKey = "Functionality";
    private final String deviceIdKey = "deviceid";
    private final String clientIdKey = "ClientId";
    private final String legalTypesKey = "LegalTypes";
    private final String legalTypeKey = "LegalType";
    private final String requestTypeKey = "RequestType";

    /**
     * Keeps the application context rather than the caller's, so the tracker does not hold an
     * Activity; every StateManager, config and system-service lookup goes through it.
     */
    public EulaTracker(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Reads the culture from the product provider and falls back to "en-US" when none is set.
     */
    private static final String getCulture(Context context) {
        return ProviderLocator.getProductProvider(context)
                .getOrDefault("culture", "en-US");
    }

    /**
     * Handles the decrypted server reply for a request; param must be non-null and is the same
     * value that was appended to the URL.
     */
    private void handleResponse(String response, String param)
    {
        StateManager smgr = StateManager.getInstance(appContext);
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, response + "param: " + param);
        }
        JSONObject jObject;
        try {
            jObject = new JSONObject(response);
            // ErrorCode is read as a string and then parsed; 1 counts as success. A missing key
            // throws JSONException, caught below, while a non-numeric value throws
            // NumberFormatException, which reaches the catch-all in sendRequest.
            int errorCode = Integer.parseInt(jObject.getString(errorCodeKey));
            if (param.equals("2")) {
                if (errorCode == 1) {
                    smgr.setEulaTrackSuccess(true);
                    cancelEulaAlarm();
                } else {
                    // Storing false here makes a later "3" request return early in sendRequest.
                    smgr.setEulaTrackSuccess(false);
                }
            }

            else if (param.equals("3")) {
                if (errorCode == 1) {
                    // Once this flag is set, sendMergeRequest posts nothing more.
                    StateManager.getInstance(appContext).setEulaVersionAfterRegistration(true);
                    cancelPrivacyAlarm();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on this instance, so two license callbacks on the same tracker cannot both pass
     * the flag check.
     */
    private synchronized void sendMergeRequest() {
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, "Merge Request Already Sent: " + mergeRequestSent);
        }
        if (!mergeRequestSent) {
            if (StateManager.getInstance(appContext).isEulaVersionAfterRegistration()) {
                if (Log2.isLoggable(logTag, Log.DEBUG)) {
                    Log2.debug(logTag, "Eula Track Registration already done ");
                }
            } else {
                FeatureChecker2 fc = new ComponentRegistrar(appContext);
                int licenseType = fc.getSubscriptionType();
                // Only subscription types 1 to 4 trigger the post; any other type leaves the flag
                // false.
                if (licenseType == 2 || licenseType == 3 || licenseType == 4 || licenseType == 1) {
                    // The flag is set before postRequest queues the asynchronous send, so a second
                    // change that arrives before the network call finishes does not queue another.
                    mergeRequestSent = true;
                    postRequest("3");
                }
                if (Log2.isLoggable(logTag, Log.DEBUG)) {
                    Log2.debug(logTag, "Licence changed: " + fc.getSubscriptionType());
                }
                // The observer is removed whatever the license type, so further changes reach this
                // method only if registerLicenseObserver is called again.
                fc.unregisterLicenseObserver(this);
            }
        }
    }

    /**
     * The alarm runs the task in another instance, so its intent is built again as scheduleEulaTask
     * built it.
     */
    private void cancelEulaAlarm() {
        // Stores true, the opposite of what scheduleEulaTask stores when it sets up the alarm.
        StateManager.getInstance(appContext).setEulaTrackingSchedule(true);
        eulaAlarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // The request code (0), the intent and the flags match scheduleEulaTask, so
        // AlarmManager.cancel finds the same PendingIntent.
        eulaAlarmManager.cancel(PendingIntent.getBroadcast(appContext, 0, QuaveVexIntents.SCHEDULE_EULA.getIntent(appContext), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private void cancelPrivacyAlarm() {
        StateManager.getInstance(appContext).setEulaTrackingAfterRegistrationSchedule(true);
        privacyAlarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        privacyAlarmManager.cancel(privacyAlarmIntent);
    }

    /**
     * Reads the whole body line by line and ends each line with "\r\n", so a one-line body "abc"
     * comes back as "abc\r\n". On any exception, including the one getInputStream throws for an
     * error status, it logs and returns whatever was read so far, possibly "".
     */
    public String readResponse(HttpURLConnection conn){
        InputStream is;
        BufferedReader in;
        String line;
        StringBuffer response = new StringBuffer();
        try {
            is = conn.getInputStream();
            in = new BufferedReader(new InputStreamReader(is));

            while ((line = in.readLine()) != null) {
                response.append(line + "\r\n");
            }
            is.close();
        } catch (Exception e) {
            if (Log2.isLoggable(logTag, Log.ERROR))
                Log2.error(logTag, "Error in getting responce from server ");
        }
        return response.toString();
    }

    /**
     * After this, each license change calls onLicenseChanged and so sendMergeRequest.
     */
    public void registerLicenseObserver() {
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, "License Observer Registered: ");
        }
        ComponentRegistrar fc = new ComponentRegistrar(appContext);
        fc.registerLicenseObserver(this);
    }

    /**
     * Returns at once; the network I/O in sendRequest runs on TaskExecutor, off the caller's
     * thread.
     */
    public void postRequest(final String param) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendRequest(param);//sends the request object to server
            }
        });
    }

    /**
     * Takes the EULA and privacy versions from StateManager and falls back to the configured
     * versions when they are empty.
     */
    public JSONObject buildAcceptancePayload() {
        StateManager mState = getSettings();
        String eulaVersionAfterReg = mState.getEulaVersion();
        String privacyVersionAfterReg = mState.getPrivacyVersion();
        if (TextUtils.isEmpty(eulaVersionAfterReg))
            eulaVersionAfterReg = ConfigManager.getInstance(appContext).getStringConfig(ConfigManager.Configuration.EULA_VERSION);
        if (TextUtils.isEmpty(privacyVersionAfterReg))
            privacyVersionAfterReg = ConfigManager.getInstance(appContext).getStringConfig(ConfigManager.Configuration.PRIVACY_VERSION);
        String deviceId = getDeviceId();
        String affIdSkuPair = ConfigManager.getInstance(appContext).getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR);
        String culture = EulaTracker.getCulture(appContext);
        // AFFID_SKU_PAIR must hold a comma and then a dash: "12,345-678" gives affId "12", skuId
        // "345" and package id "678". Without them the array access throws, and nothing here
        // catches it.
        String[] affidSkuPairValues = affIdSkuPair.split(",");
        String affId = affidSkuPairValues[0];
        String[] packageIdAndSkuId = affidSkuPairValues[1].split("-");
        String skuId = packageIdAndSkuId[0];
        String appPackageId = packageIdAndSkuId[1];
        String appName = ProductInfo.getString(appContext, "product_name");
        JSONObject replyObject = new JSONObject();
        try {
            replyObject.put(deviceIdKey, deviceId);
            replyObject.put(contextTypeKey, clientIdKey);
            replyObject.put(contextTypeValueKey, deviceId);
            replyObject.put(actionTypeKey, "Accepted");
            replyObject.put(acceptanceTypeKey, "Explicit");
            replyObject.put(viewTypeKey, "Popup");
            replyObject.put(cultureKey, culture);
            replyObject.put(applicationKey, appName);
            replyObject.put(affiliateIdKey, affId);
            replyObject.put(packageIdKey, appPackageId);
            // Stores the four-letter string "null", not a JSON null.
            replyObject.put(contextAdditionalInfoKey, "null");
            replyObject.put(functionalityKey, "ProductInstallation");
            replyObject.put(hashedInputKey, "null");
            // RequestDetails holds exactly two entries in fixed order, EULA first and then the
            // privacy policy, each with a TrackingType and a Version.
            JSONArray legalTypesList = new JSONArray();
            JSONObject object1 = new JSONObject();
            JSONObject object2 = new JSONObject();
            object1.put(trackingTypeKey, eulaTrackingValue);
            object1.put(versionKey, eulaVersionAfterReg);
            legalTypesList.put(object1);
            object2.put(trackingTypeKey, privacyPolicyTrackingValue);
            object2.put(versionKey, privacyVersionAfterReg);
            legalTypesList.put(object2);
            replyObject.put(requestDetailsKey, legalTypesList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, replyObject.toString());
        }
        return replyObject;
    }

    /**
     * The param picks the payload and is also appended to the URL. "2" sends the acceptance
     * payload and "3" the account payload; any other value posts an empty body.
     */
    public void sendRequest(String param){
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, "SETUPCONNECTION, param: " + param);
        }
        String postData = "";
        if (param.equals("2")) {
            postData = encrypt(buildAcceptancePayload().toString());
        } else if (param.equals("3")) {
            // Blocks "3" until a "2" has succeeded and a user id is stored; TextUtils.isEmpty
            // treats null as empty.
            if (!StateManager.getInstance(appContext).isEulaTrackSuccess() || TextUtils.isEmpty(getUserId()))
                return;
            postData = encrypt(buildAccountInfoPayload().toString());
        }


        // The header is the encrypted string of the device id, "$" and the current time in
        // milliseconds, so it differs on every request.
        String authorization = encrypt(getDeviceId() + "$" + System.currentTimeMillis());
        // The configured base URL plus the param; a base ending in "/" and param "2" give ".../2".
        String url = ConfigManager.getInstance(appContext).getStringConfig(ConfigManager.Configuration.EULA_VERSION_SERVER_URL) + param;
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, url);
        }
        try {
            URL serverURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) serverURL.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.connect();
            OutputStream bos = new BufferedOutputStream(conn.getOutputStream());
            bos.write(postData.toString().getBytes("UTF-8"));
            bos.flush();
            String responseData;
            // The reply is read and decrypted before the status is checked. readResponse may
            // return a partial or empty body and decrypt returns "" on failure, so the JSON parse
            // in handleResponse then throws and is caught.
            responseData = decrypt(readResponse(conn));
            // Only HTTP 200 reaches handleResponse; any other status leaves every StateManager
            // flag unchanged.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                handleResponse(responseData, param);
            }
        } catch (Exception e) {
            // Any failure is only logged at debug level, and nothing retries here.
            Log2.debug(logTag, e.getLocalizedMessage());
        }
    }

    /**
     * ANDROID_ID serves as deviceid, ClientId and ContextTypeValue in the payloads, and as the
     * first part of the Authorization header.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    // Returns the message unchanged when encryption fails
    public String encrypt(String message) {
        String encMessage = message;
        try {
            // The key is the ENC_BASE_KEY config value; each failure is printed and swallowed.
            encMessage = AESEncryption.encrypt(message, ConfigManager.getInstance(appContext).getConfig(ConfigManager.Configuration.ENC_BASE_KEY).getValue());
        } catch (UseConfigSpecificMethod e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encMessage;
    }

    /**
     * Unlike encrypt, this returns "" rather than the input when decryption fails.
     */
    public String decrypt(String message) {
        String decMessage = "";
        try {
            decMessage = AESEncryption.decrypt(message, ConfigManager.getInstance(appContext).getConfig(ConfigManager.Configuration.ENC_BASE_KEY).getValue());
        } catch (UseConfigSpecificMethod e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decMessage;
    }

    /**
     * Builds the account-link body for "3": deviceid and ClientId both hold ANDROID_ID, AccountId
     * holds the stored user id, and HashedInput is a fixed literal.
     */
    public JSONObject buildAccountInfoPayload() {
        String userid = getUserId();
        String deviceId = getDeviceId();
        JSONObject replyObject = new JSONObject();
        try {
            replyObject.put(deviceIdKey, deviceId);
            replyObject.put(clientIdKey, deviceId);
            replyObject.put(accountIdKey, userid);
            replyObject.put(hashedInputKey, "hashedinput");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, replyObject.toString());
        }
        return replyObject;
    }

    /**
     * Builds a request for both legal types, Eula and PrivacyPolicy, each with RequestType
     * "NoContent". It uses the same AFFID_SKU_PAIR split as buildAcceptancePayload and needs the
     * same comma-then-dash format.
     */
    public JSONObject buildLegalTypesPayload() {
        String affIdSkuPair = ConfigManager.getInstance(appContext).getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR);
        String culture = EulaTracker.getCulture(appContext);
        String deviceId = getDeviceId();
        String[] affidSkuPairValues = affIdSkuPair.split(",");
        String affId = affidSkuPairValues[0];
        String[] packageIdAndSkuId = affidSkuPairValues[1].split("-");
        String skuId = packageIdAndSkuId[0];
        String appPackageId = packageIdAndSkuId[1];
        JSONObject replyObject = new JSONObject();
        JSONArray legalTypesList = new JSONArray();
        JSONObject eulaRequestType = new JSONObject();
        JSONObject privacyRequestType = new JSONObject();
        try {
            eulaRequestType.put(legalTypeKey, "Eula");
            eulaRequestType.put(requestTypeKey, "NoContent");
            legalTypesList.put(eulaRequestType);
            privacyRequestType.put(legalTypeKey, "PrivacyPolicy");
            privacyRequestType.put(requestTypeKey, "NoContent");

            legalTypesList.put(privacyRequestType);
            replyObject.put(deviceIdKey, deviceId);
            replyObject.put(clientIdKey, deviceId);
            replyObject.put(affiliateIdKey, affId);
            replyObject.put(packageIdKey, appPackageId);
            replyObject.put(cultureKey, culture);
            replyObject.put(functionalityKey, "ProductInstallation");
            replyObject.put(legalTypesKey, legalTypesList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, replyObject.toString());
        }
        return replyObject;
    }

    /**
     * Reads the preference "user_id"; an empty result stops "3" in sendRequest.
     */
    public String getUserId() {
        return PreferenceUtils.getString(appContext, "user_id");
    }

    /**
     * Stores false in the schedule flag and sets an inexact repeating alarm that fires first now
     * and then about once a day. RTC does not wake the device, so a due alarm waits for the next
     * wake. An alarm with a matching PendingIntent replaces any earlier one, so repeated calls
     * keep a single alarm.
     */
    public void scheduleEulaTask() {
        StateManager.getInstance(appContext).setEulaTrackingSchedule(false);
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, "schedule Task");
        }
        Intent sendTrackIntent = QuaveVexIntents.SCHEDULE_EULA.getIntent(appContext);
        eulaAlarmIntent = PendingIntent.getBroadcast(appContext, 0, sendTrackIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        eulaAlarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        eulaAlarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, eulaAlarmIntent);
    }

    public StateManager getSettings() {
        return StateManager.getInstance(appContext);
    }

    /**
     * Called by the license registrar once registerLicenseObserver has added this tracker.
     */
    @Override
    public void onLicenseChanged() {
        sendMergeRequest();
    }
}
