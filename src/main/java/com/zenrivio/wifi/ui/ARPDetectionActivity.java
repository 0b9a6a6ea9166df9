/*
 * Shows the Wi-Fi spoof alert on top of WiFiPopUpBaseActivity and mirrors it on a paired watch.
 * onCreate registers a local receiver for watch commands, may push the alert to the watch, counts
 * the issue in StateManager and reports the screen view; onDestroy unregisters the receiver and
 * tells the watch to dismiss. Choices made on screen or on the watch both pass through
 * handleQueryResult, which may offer a share prompt, reports the choice to analytics and then
 * leaves the action itself to the base class.
 */
package com.zenrivio.wifi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.lorberia.utils.WearableDataSender;

public class ARPDetectionActivity extends WiFiPopUpBaseActivity {
    
    private static String LOG_TAG = ARPDetectionActivity.class.getSimpleName();
    
    /**
     * Holds the "pref_wear_settings" value read in onCreate; true when the preference was never
     * set.
     */
    private boolean wearSettingsEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.debug(LOG_TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        
        //register wear action receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(wearActionReceiver, new IntentFilter("com.mms.wear.arp_receiver"));
        
        // The watch copy of the alert goes out only when both the ConfigManager watch-notification
        // flag and the user's wear preference are on; the text sent is wifiSsid, inherited from
        // the base class.
        final ConfigManager configManager = ConfigManager.getInstance(ARPDetectionActivity.this);
        boolean isWearNotificationEnabled = configManager.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_NOTIFICATION);
        wearSettingsEnabled = recordActionTime("pref_wear_settings");
        
        final StateManager stateManager = StateManager.getInstance(ARPDetectionActivity.this);
        if(wearSettingsEnabled && isWearNotificationEnabled)
            wasActionRecent(wifiSsid);
        
        // Runs on every onCreate, before the screen report, so each new instance of the alert
        // counts as one more Wi-Fi issue.
        stateManager.incrementWifiIssueCount();
        reportScreenSpoofAlert(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Uses the same application-context LocalBroadcastManager as the register call; the
        // dismiss message is sent whether or not the alert was pushed to the watch.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(wearActionReceiver);
        sendWearDismissNotification();
        super.onDestroy();
    }

    @Override
    protected void handleQueryResult(QueryResult queryResult) {
        // The share prompt follows only a plain disconnect and only when ShareManager allows
        // "wifi_share". The activity finishes itself 2000 ms later, apart from whatever the base
        // class does. Watch actions never map to DISCONNECT_CURRENT, so they never trigger it.
        if (QueryResult.DISCONNECT_CURRENT == queryResult && ShareManager.shouldShare(ShareManager.getShareTrigger(this, "wifi_share", 1L))) {
            Context context = getApplicationContext();
            showShareDialog(context);
            ShareManager.getInstance(context).endTrigger("wifi_share");
            reportShareInitiated(context);
            UiThread.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ARPDetectionActivity.this.finish();
                }
            }, 2000L);
        }
        
        // Maps each outcome to one analytics event: BLACKLIST_IT and DISCONNECT_CURRENT report a
        // disconnect, WHITELIST_IT and REMAIN_CONNECTED report staying connected, and the first of
        // each pair adds the "Remember" label; UNKNOWN reports nothing.
        if (queryResult == QueryResult.BLACKLIST_IT) {
            reportDisconnectWifi(getApplicationContext(), true);
        } else if (queryResult == QueryResult.DISCONNECT_CURRENT) {
            reportDisconnectWifi(getApplicationContext(), false);
        } else if (queryResult == QueryResult.WHITELIST_IT) {
            reportRemainConnected(getApplicationContext(), true);
        } else if (queryResult == QueryResult.REMAIN_CONNECTED) {
            reportRemainConnected(getApplicationContext(), false);
        }

        // The base class still acts on every result, UNKNOWN included, after the share prompt and
        // the report.
        super.handleQueryResult(queryResult);
    }

    private final BroadcastReceiver wearActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {

                if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log2.debug(LOG_TAG, "Intent recieved [" + intent.getAction().toString() + "]");
                }

                // -1 stands for a missing extra, so such intents are dropped without reaching
                // handleQueryResult.
                int wearAction = intent.getIntExtra("wear_command_type", -1);

                if (wearAction > -1) {
                    if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log2.debug(LOG_TAG, "wearActionReceiver::Action = " + wearAction);
                    }
                    // Watch codes map as 2 to BLACKLIST_IT, 1 to REMAIN_CONNECTED and 4 to
                    // WHITELIST_IT; any other non-negative code, for example 3, stays UNKNOWN and
                    // is still passed on, following the same path as an on-screen choice.
                    QueryResult queryResult = QueryResult.UNKNOWN;
                    if (wearAction == 2) {
                        queryResult = QueryResult.BLACKLIST_IT;
                    } else if (wearAction == 1) {
                        queryResult = QueryResult.REMAIN_CONNECTED;
                    } else if (wearAction == 4) {
                        queryResult = QueryResult.WHITELIST_IT;
                    }
                    
                    handleQueryResult(queryResult);
                }
            }
        }
    };
    
    // Sends the alert to a connected wearable.
    private void wasActionRecent(String alertMsg) {
        // Action code 3 with the text under "content" forms the alert message;
        // sendWearDismissNotification reuses the same "/notification/" path with code 6 and no
        // content.
        WearableDataSender dataSender = WearableDataSender.getInstance();
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/notification/");
        putDataMapRequest.getDataMap().putInt("action", 3);
        putDataMapRequest.getDataMap().putString("content", alertMsg);
        dataSender.sendDataWhenConnected(ARPDetectionActivity.this, putDataMapRequest);
    }

    private void sendWearDismissNotification() {
        WearableDataSender dataSender = WearableDataSender.getInstance();
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/notification/");
        putDataMapRequest.getDataMap().putInt("action", 6);
        dataSender.sendDataWhenConnected(ARPDetectionActivity.this, putDataMapRequest);
    }

    // Reads a boolean preference, defaulting to true.
    private boolean recordActionTime(String key) {
        // Reads the app's default SharedPreferences, not the ProtectionConfig storage; a missing
        // key counts as enabled.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean(key, true);
    }
    
    private void showShareDialog(Context context){
        // All six texts come from resources; the tip and the mail body both insert the product
        // name from ProductInfo, and the fixed tag marks the share as coming from the Wi-Fi
        // spoofing alert.
        String title = context.getString(ResourceIds.StringRes.wifi_share_title);
        String summary = context.getString(ResourceIds.StringRes.wifi_share_summary);
        String tip = context.getString(ResourceIds.StringRes.share_tip, ProductInfo.getString(context, "product_name"));
        String content = context.getString(ResourceIds.StringRes.share_content);
        String sl = context.getString(ResourceIds.StringRes.wifi_share_sl);
        String mailBody = context.getString(ResourceIds.StringRes.wifi_share_body, ProductInfo.getString(context, "product_name"));
        String tag = "Out-App-Share-WIFI-Spoofing";
        ShareManager.showShare(context, title, summary, tip, content, sl, mailBody, tag);
    }
    
    private void reportShareInitiated(Context context){
        // Each report method builds its own ReportManagerDelegate and drops its report without
        // notice when reporting is unavailable.
        ReportManager manager = new ReportManagerDelegate(context);
        if(manager.isAvailable()) {
            Report event = ReportBuilder.create("event");
            event.putField("event", "promotion_share_initiate");
            event.putField("feature", "Promotion");
            event.putField("screen", "Wi-Fi Security - Spoof Alert");
            event.putField("trigger", "Wi-Fi Spoofing Detected");
            event.putField("category", "Share");
            event.putField("action", "Initiate Share");
            event.putField("label", "Out-of-App");
            manager.report(event);
            
            Log2.debug(LOG_TAG, "reportEventWifiDisconnect");
        }
    }
    
    /**
     * isBlack is true only for WHITELIST_IT, and only then is the "Remember" label added.
     */
    private void reportRemainConnected(Context context, boolean isBlack){
        ReportManager manager = new ReportManagerDelegate(context);
        if(manager.isAvailable()) {
            Report event = ReportBuilder.create("event");
            event.putField("event", "wifi_security_remain_connected");
            event.putField("feature", "Security");
            event.putField("category", "Web Security");
            event.putField("action", "Remain On Wi-Fi");
            event.putField("screen", "Wi-Fi Security - Spoof Alert");
            if(isBlack)
                event.putField("label", "Remember");
            event.putField("interactive", "true");
            event.putField("userInitiated", "true");
            event.putField("desired", "true");
            manager.report(event);

            Log2.debug(LOG_TAG, "reportEventConnectWifi");
        }
    }
    
  private void reportScreenSpoofAlert(Context context) {
    ReportManager manager = new ReportManagerDelegate(context);
    if(manager.isAvailable()) {
        // Sent once per onCreate as a "screen" report; userInitiated is left empty here, while the
        // event reports set it to "true".
        Report screen = ReportBuilder.create("screen");
        screen.putField("screen", "Wi-Fi Security - Spoof Alert");
        screen.putField("feature", "Security");
        screen.putField("userInitiated", "");
        manager.report(screen);

        Log2.debug(LOG_TAG, "reportScreenSpoofAlert");
    }
}

    /**
     * isBlack is true for BLACKLIST_IT and false for DISCONNECT_CURRENT, and only the former gets
     * the "Remember" label; apart from event and action, the fields match reportRemainConnected.
     */
    private void reportDisconnectWifi(Context context, boolean isBlack){
        ReportManager manager = new ReportManagerDelegate(context);
        if(manager.isAvailable()) {
            Report event = ReportBuilder.create("event");
            event.putField("event", "wifi_security_disconnect");
            event.putField("feature", "Security");
            event.putField("category", "Web Security");
            event.putField("action", "Disconnect Wi-Fi");
            event.putField("screen", "Wi-Fi Security - Spoof Alert");
            if(isBlack)
                event.putField("label", "Remember");
            event.putField("interactive", "true");
            event.putField("userInitiated", "true");
            event.putField("desired", "true");
            manager.report(event);
            
            Log2.debug(LOG_TAG, "reportEventDisconnectWifi");
        }
    }
}
