/*
 * Checks with a remote server whether this build must be upgraded and shows an upgrade screen
 * accordingly. The fragment tag selects the flow: in the splash flow runTask resets the stored
 * upgrade state when hasNewVersion reports a new version, then either posts a request through
 * sendUpgradeRequest or goes straight to routeUpgradeDisplay; in the main flow it shows the
 * mandatory screen only when a stored flag asks for it. sendUpgradeRequest runs on TaskExecutor's
 * long-task path, posts the JSON from buildRequestPayload, stores the reply through
 * handleServerResponse and then calls routeUpgradeDisplay. AppConfigStore holds the state shared
 * across launches: remaining notification attempts, an alternate-launch toggle, the mandatory
 * flag, the download URL and the last seen version.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.AppVersionNumber;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpgradeInitializeFragment extends TaskFragment {

    private static final String TAG = ForceUpgradeInitializeFragment.class.getSimpleName();


    // Keys of payload
    private final String accessTokenKey = "accesstoken";
    private final String hardwareIdKey = "hardwareid";
    private final String buildPackageKey = "buildpackage";
    private final String affiliateKey = "affiliate";
    private final String platformKey = "platform";
    private final String countryKey = "country";
    private final String clientVersionKey = "clientversion";
    private final String osVersionKey = "osversion";
    private final String serviceProviderKey = "serviceprovider";
    private final String clientLocaleKey = "clientlocale";
    private final String buildSourceKey = "buildsource";

    // Keys of response
    private final String notificationAttemptKey = "notificationattempt";
    private final String forceUpgradeKey = "forceupgrade";
    private final String downloadLinkKey = "downloadlink";

    /**
     * Launches the force upgrade activity.
     * @param (force_upgrade)- true shows the page without the later option.
     */
    private void launchUpgradeActivity(boolean force_upgrade) {
        // Request code 111111 must match the check in onActivityResult, where only RESULT_OK ends
        // the task.
        Intent call_forceUpgradeActivity = QuaveVexIntents.FORCE_UPGRADE_ACTIVITY.createIntent(getActivity());
        call_forceUpgradeActivity.putExtra("force_upgrade", force_upgrade);
        startActivityForResult(call_forceUpgradeActivity, 111111);
    }

    /**
     * Sending upgrade request to remote server with payload in JSON
     * format. Invoked from runTask() method of ForceUpgradeInitializeFragment.
     */
    private void sendUpgradeRequest() {

        TaskExecutor.executeLong(new Runnable() {
            @Override
            public void run() {

                // The payload and the target URL from FORCE_UPGRADE_SERVER_URL are both read on
                // the worker thread through getActivity.
                JSONObject payload = buildRequestPayload(getActivity());
                String payloadReqData = payload.toString();

                ConfigManager configManager = ConfigManager.getInstance(getActivity());
                String launchUrl = configManager.getStringConfig(ConfigManager.Configuration.FORCE_UPGRADE_SERVER_URL);

                URL url;
                try {
                    url = new URL(launchUrl);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    // Connect and read each time out after 5000 ms; a timeout surfaces as an
                    // IOException, which ends the task below.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.connect();

                    OutputStream outStream = new BufferedOutputStream(conn.getOutputStream());
                    // The body is sent as UTF-8 JSON, and flush pushes the buffered bytes before
                    // the response is read.
                    outStream.write(payloadReqData.toString().getBytes("UTF-8"));
                    outStream.flush();

                    if(Log2.isLoggable(TAG, Log.DEBUG)) {
                        // the access token is left out of the log
                        JSONObject loggedPayload = new JSONObject(payloadReqData);
                        loggedPayload.remove(accessTokenKey);
                        Log2.debug(TAG, "Server Input Parameters: "+ loggedPayload.toString());
                        Log2.debug(TAG, "Server URL: " + url);
                    }

                    //track back if no response from server
                    String JsonResponse = readResponse(conn);

                    // Only HTTP 200 parses and stores the reply and then routes; any other code
                    // ends the task without changing stored state.
                    if (conn.getResponseCode() == 200) {
                        handleServerResponse(JsonResponse);
                        routeUpgradeDisplay();
                    }else {
                        finishTask();
                    }

                    conn.disconnect();

                } catch (MalformedURLException e) {
                    if (Log2.isLoggable(TAG, Log.ERROR)) {
                        Log2.error(TAG, "MalformedURLException" +e.getLocalizedMessage());
                    }
                    finishTask();
                } catch (IOException e) {
                    if (Log2.isLoggable(TAG, Log.ERROR)) {
                        Log2.error(TAG, "IOException" +e.getLocalizedMessage());
                    }
                    finishTask();
                } catch (JSONException e) {
                    if (Log2.isLoggable(TAG, Log.ERROR)) {
                        Log2.error(TAG, "JSONException" +e.getLocalizedMessage());
                    }
                    finishTask();
                }
            }
        });
    }

    /**
     * This function will check the notification attempt, determine
     * whether this launch request is alternate and then route the
     * user to whether force upgrade page with later option or
     * forceupgrade page with only update option.
     */
    private void routeUpgradeDisplay() {

        // Cases: attempts above 0 and a consumed alternate launch open the screen with the later
        // option; attempts exactly 0 with the mandatory flag open it without; anything else,
        // including the reset value -1, ends the task. Example: attempts 2 and toggle true open
        // the later screen, leaving 1 and false; the next launch flips the toggle back and ends;
        // the one after opens it again, leaving 0; after that only the mandatory screen can
        // appear.
        boolean force_upgrade = true;
        AppConfigStore store = AppConfigStore.getInstance(getActivity());

        //Alternatelaunch is true
        if (store.getForceUpgradeNotificationAttempt() > 0 && consumeAlternateLaunchAttempt()) {
            force_upgrade = false;

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "displayForceupgradeWithLater");
            }

            launchUpgradeActivity(force_upgrade);
        }
        // no attempts left and forceupgrade is true
        else if (store.getForceUpgradeNotificationAttempt() == 0 && store.isForceUpgradeMandatoryScreen()) {
            force_upgrade = true;

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "displayForceupgradeWithoutLater");
            }

            launchUpgradeActivity(force_upgrade);
        } else {
            // kill this fragment till the next alternate launch
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "Kill Fragment, alternate launch");
            }
            finishTask();
        }
    }

    /**
     * In this function we write the returned mulitline JSON content of client version to 'StringBuffer'
     * using BufferReader with readLine()
     *
     * @param (HttpURLConnection): a URLConnection with the additional capabilities
     *                             required to support HTTP-specific features.
     * @return the response body
     */
    public String readResponse(HttpURLConnection conn) {

        // Each line is rejoined with CRLF; on any error the text gathered so far is returned,
        // empty if nothing was read, and the task is ended.
        final String JSON_RESPONSE_LINE_SEPARATOR = "\r\n";

        StringBuffer sb = new StringBuffer();

        try {
            InputStream inStream = conn.getInputStream();
            BufferedReader inStreamReader = null;

            inStreamReader = new BufferedReader(new InputStreamReader(inStream));

            String inputStr;

            while ((inputStr = inStreamReader.readLine()) != null)
                sb.append(inputStr + JSON_RESPONSE_LINE_SEPARATOR);

            inStream.close();
        } catch (Exception e) {
            if (Log2.isLoggable(TAG, Log.ERROR)) {
                Log2.error(TAG, "No Responce from server");
            }
            finishTask();
        }

        return sb.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the matching request code with RESULT_OK ends the task; other results do nothing
        // here.
        if (requestCode == 111111) {
            if (resultCode == FragmentActivity.RESULT_OK) {
                finishTask();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The task is ended whenever the fragment is destroyed, after the base class has run.
        super.onDestroy();
        finishTask();
    }

    /*
     * every alternate check this function will determine to show or suppress based on notification attempt.
     */

    public boolean consumeAlternateLaunchAttempt() {
        // Works as a toggle stored in AppConfigStore: a true flag spends one attempt and returns
        // true, a false flag returns false, and either way the flag is flipped, so the screen
        // shows on every other call. The count is decremented with no lower bound;
        // routeUpgradeDisplay only calls this while attempts are above 0.
        boolean launch = false;
        AppConfigStore store = AppConfigStore.getInstance(getActivity());
        int mNotificationAttempt = store.getForceUpgradeNotificationAttempt();

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "NotificationAttempt: " + mNotificationAttempt);
            Log2.debug(TAG, "Should show at Alternate Launch : " + store.isShowForceUpgrade());
        }

        if (store.isShowForceUpgrade()) {
            launch = true;
            mNotificationAttempt--;
            store.setForceUpgradeNotificationAttempt(mNotificationAttempt);
        } else {
            launch = false;
        }
        boolean shouldShow = !store.isShowForceUpgrade();
        store.setShowForceUpgrade(shouldShow);

        return launch;
    }

    /**
     * Compares the stored version with the current "product_fullVersion"
     * and stores the current one when it is new.
     *
     * @return (isNewVersionAvailable): Boolean value
     */
    public boolean hasNewVersion() {

        // With no stored version the result is true and the current version is saved. Otherwise
        // both versions are parsed, and a positive result from compareVersionSkipping with
        // argument 4 also counts as new and saves the current one.
        boolean isNewVersionAvailable = false;
        AppConfigStore store = AppConfigStore.getInstance(getActivity());
        // old version [Store in App Preferences]
        String oldLocalVersion = store.getForceUpgradeVersionName();

        String version = ProductInfo.getString(getActivity(), "product_fullVersion");

        AppVersionNumber oldAppVersionNum = null;
        AppVersionNumber curAppVersionNum = null;
        if (!TextUtils.isEmpty(oldLocalVersion)) {
            oldAppVersionNum = new AppVersionNumber(oldLocalVersion);
            curAppVersionNum = new AppVersionNumber(version);
        }

        // If old version is empty(Not Stored locally) or (new version and old version difference greater than 0)
        if (TextUtils.isEmpty(oldLocalVersion) || oldAppVersionNum.compareVersionSkipping(curAppVersionNum,
                4) > 0) {
            isNewVersionAvailable = true;

            //save version to internal storage
            store.setForceUpgradeVersionName(version);
        }

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Old Version: " + oldLocalVersion);
            Log2.debug(TAG, "Current Version: " + version);
            Log2.debug(TAG, "Is Version Avaialable: " + isNewVersionAvailable);
        }

        return isNewVersionAvailable;

    }

    /**
     * resetUpgradeState() resets the notification attempts and both
     * force upgrade flags to their initial values.
     * <p/>
     * This function is called when new app version is detected.
     */
    public void resetUpgradeState() {

        AppConfigStore store = AppConfigStore.getInstance(getActivity());

        // reset Notification Attempts
        store.setForceUpgradeNotificationAttempt(-1);
        // Set previous forceupgrade flag to false
        store.setForceUpgradeMandatoryScreen(false);
        // Set previous run-time flag to false
        store.setForceUpgradeScreen(false);
    }

    /**
     * This function checks whether the upgrade state has to be requested from the server.
     * Invoked from runTask() method of ForceUpgradeInitializeFragment.
     */
    public boolean shouldForceUpgradeNow() {

        // True only in the reset state, attempts -1 with no mandatory flag; any other stored
        // combination makes the splash flow use the stored values without a request.
        boolean shouldForceUpgradeNow = false;

        AppConfigStore store = AppConfigStore.getInstance(getActivity());

        if (store.getForceUpgradeNotificationAttempt() == -1 && !store.isForceUpgradeMandatoryScreen()) {
            shouldForceUpgradeNow = true;
        }

        return shouldForceUpgradeNow;
    }

    /**
     * Building payload data in JSON format for the upgrade request.
     */

    public JSONObject buildRequestPayload(Context context) {

        ConfigManager configManager = ConfigManager.getInstance(context);

        //Getting affiliate Id;
        String affId = "";
        // The affiliate id is the text before the first comma in AFFID_SKU_PAIR, or empty when
        // split yields no items.
        final String db_af_id_sku_pair =
                configManager.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR);

        // The locale is sent as language-country from the device default, for example en-US; the
        // country below falls back to this device country when ORIGIN_COUNTRY is empty.
        String client_language = Locale.getDefault().getLanguage();
        String client_country = Locale.getDefault().getCountry();
        String client_locale = client_language + "-" + client_country;

        String split_af_id_sku_pair[] = db_af_id_sku_pair.split(",");

        if (split_af_id_sku_pair.length > 0)
            affId = split_af_id_sku_pair[0];

        String app_name = "ANDROID";

        String client_version =
                ProductInfo.getString(context, "product_fullVersion");

        String os_version = CommonPhoneUtils.getOsVersion();
        String serv_provider = CommonPhoneUtils.getServiceProvider(context);
        String buildpackage = context.getPackageName();

        String origin_country =
                configManager.getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);

        String hardware_id = CommonPhoneUtils.getHardwareId(context);

        String buildSource = "";
        if(CommonPhoneUtils.isGooglePlayBuild(context)) {
            buildSource = "Google Play";
        }

        JSONObject payloadData = new JSONObject();
        String accessToken;

        if (TextUtils.isEmpty(origin_country))
            origin_country = client_country;

        try {
            // The token is the hardware id joined to the current time in milliseconds with @,
            // passed through encryptAccessToken.
            accessToken = encryptAccessToken(hardware_id + "@" + System.currentTimeMillis());
            payloadData.put(accessTokenKey, accessToken);
            payloadData.put(hardwareIdKey, hardware_id);
            payloadData.put(buildPackageKey, buildpackage);
            payloadData.put(affiliateKey, affId);
            payloadData.put(platformKey, app_name);
            payloadData.put(countryKey, origin_country);
            payloadData.put(clientVersionKey, client_version);
            payloadData.put(osVersionKey, os_version);
            payloadData.put(serviceProviderKey, serv_provider);
            payloadData.put(clientLocaleKey, client_locale);
            payloadData.put(buildSourceKey, buildSource);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payloadData;
    }

    /**
     * Parsing and storing the obtained JSON content of the server response.
     * Invoked from sendUpgradeRequest().
     */

    public void handleServerResponse(String JsonResponse) throws JSONException {
        if(Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Server Responce Data: " + JsonResponse);
        }

        String versinNotificationAttempt = "";
        String versionForceUpgrade = "";
        String versionDownloadLink = "";

        AppConfigStore store = AppConfigStore.getInstance(getActivity());

        try {
            // getString throws JSONException when any of the three fields is missing, and all
            // three are read before anything is stored, so an incomplete reply changes nothing.
            JSONObject jResponse = new JSONObject(JsonResponse);

            versinNotificationAttempt = jResponse.getString(notificationAttemptKey);
            versionForceUpgrade = jResponse.getString(forceUpgradeKey);
            versionDownloadLink = jResponse.getString(downloadLinkKey);

            // Setting Force Upgrade Notification_Attempts Count of upgrade screen
            store.setForceUpgradeNotificationAttempt(Integer.parseInt(versinNotificationAttempt));
            store.setForceUpgradeDownloadUrl(versionDownloadLink);
            // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false.
            store.setForceUpgradeMandatoryScreen(Boolean.parseBoolean(versionForceUpgrade));
        } catch (JSONException e) {
            throw e;
        }
    }


    public String encryptAccessToken(String accessToken){

        String encryptedStringToken = null;

        try {
            ConfigManager configManager = ConfigManager.getInstance(getActivity());
            // The key is read from the ENC_BASE_KEY config and given with the token to
            // AESEncryption.encrypt; on success the encrypted value replaces the argument that is
            // returned.
            final String key = configManager.getConfig(ConfigManager.Configuration.ENC_BASE_KEY).getValue();
            encryptedStringToken = AESEncryption.encrypt(accessToken, key);
            accessToken = encryptedStringToken;
        } catch (UseConfigSpecificMethod useConfigSpecificMethod) {
            useConfigSpecificMethod.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
        return accessToken;
    }


    @Override
    public void runTask() {
        final FragmentActivity activity = getActivity();

        // If - Screenlaunch from Splash Flow
        if (
                TextUtils.equals(getTag(), getString(
                        ResourceIds.StringRes.ws_force_upgrade_splash_flow))) {

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "Screen called from Splash flow");
            }

            if (activity != null) {

                // The reset must run before shouldForceUpgradeNow, so a launch that detects a new
                // version queries the server.
                if (hasNewVersion()) {
                    resetUpgradeState();
                }

                if (shouldForceUpgradeNow()) {
                    sendUpgradeRequest();
                } else {
                    routeUpgradeDisplay();
                }
            } else {
                finishTask();
            }

        }
        // Else - if screen is launched from mainflow
        else if (
                TextUtils.equals(getTag(), getString(
                        ResourceIds.StringRes.ws_force_upgrade_main_flow))) {

            // The main flow reads only the stored screen flag and never contacts the server.
            boolean isForceUpgradeTrue = AppConfigStore.getInstance(activity).isForceUpgradeScreen();
            if (isForceUpgradeTrue) {

                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "Screen Called From main flow");
                }

                launchUpgradeActivity(true);
            } else {
                finishTask();
            }
        }
    }

    @Override
    public void onStop() {
        // The task is ended on every stop as well as on destroy.
        super.onStop();
        //stop the task
        finishTask();
    }

}
