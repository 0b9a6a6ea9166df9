package com.ixsarix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker2;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.InitScanController;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.services.SchedulerJobService;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.taskScheduler.ScheduledTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyUtils {
    private static String TAG = "SurveyUtils";

    public static String PREFS_NAME = "store survey data";
    public static String KEY_COUNTER = "key counter";
    public static String KEY_LAUNCHED = "key launched";
    public static String KEY_NPS_TIMESTAMP = "nps timestamp";

    private static int MAX_COUNT = 3;
    private static int RESET_MONTHS = 6;

    private Context context;
    private String surveyHash;

    private final String accessTokenKey = "accesstoken";
    private final String hardwareIdKey = "hardwareid";
    private final String clientLocaleKey = "clientlocale";
    private final String statusKey = "status";

    public SurveyUtils(Context mContext) {
        context = mContext;
    }

    private void startSurveyActivity(String surveyHash) {
        if (isMonitorActive()) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "Survey-App Monitor");
            }
            Intent intent = new Intent("mcafee.intent.action.survey");
            intent.putExtra("survey_hash", surveyHash);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // http server call in seperated thread.
    private void sendSurveyRequest(final int startTime) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {

                JSONObject jObject = buildPayload(startTime);
                String payload = jObject.toString();
                HttpURLConnection httpConnection = null;
                String surveyUrl = null;

                if (startTime == 6) {
                    surveyUrl = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.NPS_TRAFFIC_UPDATE_URL);

                } else if (startTime == 5) {
                    surveyUrl = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.NPS_TRAFFIC_STATUS_URL);
                }

                try {
                    URL servURL = new URL(surveyUrl);
                    httpConnection = (HttpURLConnection) servURL.openConnection();
                    httpConnection.setDoOutput(true);
                    httpConnection.setConnectTimeout(5000);
                    httpConnection.setReadTimeout(5000);
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setRequestProperty("Accept", "application/json");
                    httpConnection.setRequestProperty("Content-Type", "application/json");
                    httpConnection.connect();

                    OutputStream os = new BufferedOutputStream(httpConnection.getOutputStream());
                    os.write(payload.getBytes("UTF-8"));
                    os.flush();

                    String responceData = readResponseBody(httpConnection);

                    if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, "Server Input Parameters: " + payload);
                    }

                    if (httpConnection.getResponseCode() == 200) {
                        if (Log2.isLoggable(TAG, Log.DEBUG)) {
                            Log2.debug(TAG, "Survey-Response OK");
                        }
                        handleServerResponse(responceData, startTime);
                    } else {
                        if (Log2.isLoggable(TAG, Log.ERROR)) {
                            Log2.error(TAG, "Survey- Response Error");
                        }
                        if ((403 == httpConnection.getResponseCode()) && (startTime == 5)) {
                            markSurveyLaunched();
                            resetSurveyState();
                        }
                        if (startTime == 6) {
                            scheduleSurveySubmit();
                        }
                    }
                } catch (MalformedURLException e) {
                    if (startTime == 6) {
                        scheduleSurveySubmit();
                    }
                    if (Log2.isLoggable(TAG, Log.WARN)) {
                        Log2.warn(TAG, "Exception", e);
                    }
                } catch (IOException e) {
                    if (startTime == 6) {
                        scheduleSurveySubmit();
                    }
                    if (Log2.isLoggable(TAG, Log.WARN)) {
                        Log2.warn(TAG, "Exception", e);
                    }
                }
            }
        });
    }

    private void scheduleSurveySubmit() {
        AppConfigStore.getInstance(context).setSurveyUpdateScheduled(true);
        long interval = ConfigManager.getInstance(context)
                .getLongConfig(ConfigManager.Configuration.NPS_SURVEY_UPDATE_SCHEDULER_INTERVAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScheduledTask
                    .scheduleTask(
                            context, QuaveVexJob.SURVEY_SUBMIT_SERVER_CALL_SCHEDULER.getId(),
                            SchedulerJobService.class, interval,
                            true);
        } else {
            Intent intent = QuaveVexIntents.SURVEY_SUBMIT_SERVER_CALL_SCHEDULER
                    .getIntent(context);
            ScheduledTask.scheduleIntentTask(context, intent,
                    SchedulerService.class, 1, interval + System.currentTimeMillis(), true);
        }
    }

    public int incrementSurveyCounter() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        int counter = sharedPref.getInt(KEY_COUNTER, 0);
        counter++;
        if (counter > MAX_COUNT) {
            counter = MAX_COUNT + 1;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(KEY_COUNTER, counter);
        editor.apply();
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Surveycounter = " + counter);
        }

        return counter;
    }

    public String readResponseBody(HttpURLConnection urlConnection) {
        StringBuffer buffer = new StringBuffer();
        try {
            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in));
            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\r\n");
            }
            in.close();
        } catch (Exception e) {
            if (Log2.isLoggable(TAG, Log.ERROR)) {
                Log2.error(TAG, "Error in getting responce from server ");
            }

        }
        return buffer.toString();
    }

    public synchronized void launchSurvey(final String surveyHash) {
        startSurveyActivity(surveyHash);
    }

    public void handleServerResponse(String responseDataStr, int startTime) {

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Server Responce Data: " + responseDataStr);
        }
        try {
            JSONObject jObj = new JSONObject(responseDataStr);
            String status = jObj.getString(statusKey);

            if (startTime == 5) {
                if (status.equalsIgnoreCase("true")) {
                    launchSurvey(surveyHash);
                }
            } else {
                if (startTime == 6) {
                    if (!status.equalsIgnoreCase("true")) {
                        scheduleSurveySubmit();
                    } else {
                        AppConfigStore.getInstance(context).setSurveyUpdateScheduled(false);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean canPrompt(int startTime) {

        if (reachedMaxCount(startTime)) {
            return true;
        } else {
            return false;
        }
    }

    public String encrypt(String encVal) {
        String enc = encVal;
        try {
            enc = AESEncryption.encrypt(encVal, ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.ENC_BASE_KEY).getValue());
        } catch (UseConfigSpecificMethod e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enc;
    }

    public boolean isSurveyLaunched() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        boolean launched = sharedPref.getBoolean(KEY_LAUNCHED, false);
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Surveylaunched = " + launched);
        }
        return launched;
    }

    public boolean reachedMaxCount(int startTime) {
        return (startTime >= MAX_COUNT);
    }

    public void triggerSurvey(int startTime) {
        if (isNetworkConnected()) {
            sendSurveyRequest(startTime);
        } else {
            if (startTime == 6) {
                scheduleSurveySubmit();
            }
        }
    }

    public boolean isMonitorActive() {
        boolean active = false;
        TopAppMonitor.TopAppState appState = TopAppMonitor.getInstance(context)
                .getTopAppState();
        active = TopAppMonitor.getInstance(context).isPolicyAvailable()
                && appState.topPackage.contains(context.getPackageName());
        return active;
    }

    public JSONObject buildPayload(int startTime) {
        if (startTime == 5) {
            surveyHash = getSurveyHash();
        }

        JSONObject jObject = new JSONObject();
        String dt = CommonPhoneUtils.getDeviceId(context);
        try {
            jObject.put(accessTokenKey, encrypt(dt + (char) 64 + System.currentTimeMillis()));
            jObject.put(hardwareIdKey, dt);
            jObject.put("vendorname", "CalreLor");
            jObject.put(clientLocaleKey, AppConfigStore.getInstance(context).getSurveyLocale());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connectivity != null) {
            NetworkInfo[] infos = connectivity.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo info : infos) {
                    if (NetworkInfo.State.CONNECTED == info.getState()
                            || NetworkInfo.State.CONNECTING == info.getState()) {
                        connected = true;
                        break;
                    }
                }
            }
        }
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "connected = " + connected);
        }
        return connected;
    }

    public void markSurveyLaunched() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(KEY_LAUNCHED, true);
        editor.apply();
    }

    public boolean isSurveyTimeDue() {
        long currTime = System.currentTimeMillis();
        long timeStamp = getNpsTimestamp();
        return ((timeStamp > -1) && (currTime >= timeStamp)) || ((timeStamp == -1) && !isSurveyLaunched());
    }

    public boolean isDeviceEligible() {
        int licensetype = getLicenseInfo().getSubscriptionType();
        return ((1 == licensetype) || (3 == licensetype)) && isNetworkAllowed();
    }

    public void resetSurveyState() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, RESET_MONTHS);
        long timeStamp = c.getTimeInMillis();
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(KEY_NPS_TIMESTAMP, timeStamp);
        editor.putBoolean(KEY_LAUNCHED, false);
        editor.putInt(KEY_COUNTER, 0);
        editor.apply();

    }

    public long getNpsTimestamp() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getLong(KEY_NPS_TIMESTAMP, -1);
    }

    public String getSurveyHash() {
        String surveyHash = "";
        String countryLocale = getLocaleTag();
        String surveyLocaleJson = ConfigManager.getInstance(context).getSurveyLocaleMap();

        HashMap<String, String> map = null;

        Gson gson = new Gson();
        map = gson.fromJson(surveyLocaleJson,
                new TypeToken<HashMap<String, String>>() {
                }.getType());
        if (map != null) {
            String locale;

            if ((countryLocale != null) && map.containsKey(countryLocale.toLowerCase())) {
                locale = countryLocale.toLowerCase();
                surveyHash = map.get(locale);
            } else {
                locale = context.getString(ResourceIds.StringRes.ws_app_locale).toLowerCase();
                surveyHash = map.get(locale);
            }

            AppConfigStore.getInstance(context).setSurveyLocale(locale);
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "Survey locale" + locale);
                Log2.debug(TAG, "Survey hash" + surveyHash);
            }

        }
        return surveyHash;
    }

    public int getThreatManagerState() {
        VsmThreatMgr threatManager = getThreatManager();
        if (threatManager == null) {
            return -1;
        } else {
            return threatManager.getCount();
        }
    }

    public VsmThreatMgr getThreatManager() {
        return (VsmThreatMgr) VirusScanManager.getInstance(context)
                .getManager("sdk:ThreatMgr");
    }

    public boolean isProtectionActive() {
        boolean protectionOn = false;
        int maxThreat = 0;

        int serviceState = getSubscriptionState();
        maxThreat = getThreatManagerState();
        if ((maxThreat == 0) && ((serviceState == 3) || (serviceState == 2))) {
            protectionOn = true;
        }

        return protectionOn;
    }

    public boolean isNetworkAllowed() {
        return CommonPhoneUtils.isNetworkAllowed(context);
    }

    public FeatureChecker2 getLicenseInfo() {
        return new ComponentRegistrar(context);
    }

    public int getSubscriptionState() {
        return InitScanController.getInstance(context).getScanFlag();
    }

    public String getLocaleTag() {
        String locale = Locale.getDefault().getLanguage();
        String countryCode = Locale.getDefault().getCountry();
        String countryISOCode = null;

        if (!TextUtils.isEmpty(countryCode)) {
            countryISOCode = locale + "-" + countryCode;
        }

        return countryISOCode;
    }

    /** The survey is on: not turned off in the app's settings. */
    public boolean isSurveyEnabled() {
        return !AppConfigStore.getInstance(context).isSurveyDisabled();
    }

    /** This period's survey was taken or declined: the next one is not due yet. */
    public boolean isSurveyCompleted() {
        return !isSurveyTimeDue();
    }

    /** Counts this ask; a trial or paid device with network is asked from the MAX_COUNT-th on. */
    public boolean isSurveyEligible() {
        return canPrompt(incrementSurveyCounter()) && isDeviceEligible();
    }

    /** The answer of a survey still waits to be sent. */
    public boolean isSurveyPending() {
        return AppConfigStore.getInstance(context).isSurveyUpdateScheduled();
    }

    /** Where the app was installed from: 1 Google Play, 2 Amazon, 0 elsewhere. */
    public int getInstallChannel() {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return "com.android.vending".equals(installer) ? 1 : CommonPhoneUtils.isAmazonBuild(context) ? 2 : 0;
    }

    /** Installs from a store are surveyed. */
    public boolean isChannelEligible(int channel) {
        return channel != 0;
    }
}
