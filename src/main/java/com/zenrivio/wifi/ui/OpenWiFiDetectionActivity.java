/*
 * Handles the pop-up for open or WEP Wi-Fi networks and adds report calls around the base
 * activity's flow. bindThreatUi reads the auth type before delegating to the base.
 * showOpenWifiLayout uses it to pick a WEP-specific summary and icon set, or else falls back to
 * the base layout. handleQueryResult saves a stay-connected choice for a plain remain-connected
 * answer, reports the answer as a disconnect or remain-connected event, and then passes it to the
 * base handler. A screen report is sent once per creation.
 */
package com.zenrivio.wifi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.impl.result.WifiAuthType;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wifi.storage.ProtectionConfig;
import com.zenrivio.wifi.util.WifiChoices;

public class OpenWiFiDetectionActivity extends WiFiPopUpBaseActivity {
    private static String tag = OpenWiFiDetectionActivity.class.getSimpleName();


    private static boolean alertShown = false;
    /**
     * Auth type ordinal read from the intent. It is -1 until bindThreatUi runs or when the extra
     * is absent, and -1 selects the base layout in showOpenWifiLayout.
     */
    private int authType = -1;

    private void reportScreenOpenWifiAlert(Context context) {
        ReportManager2 repManager = new ReportManagerDelegate(context);
        if (repManager.isAvailable2()) {
            Report r = ReportBuilder.create("screen");
            r.putField("screen", "Wi-Fi Security - Open Wi-Fi Alert");
            r.putField("feature", "Security");
            r.putField("userInitiated", "");
            repManager.report2(r);
            Log2.debug(tag, "reportScreenOpenWifiAlert");
        }
    }

    /**
     * addToBlackList only adds a "Remember" label, so blacklisting and a one-off disconnect
     * otherwise send the same event. It is sent only when the report manager is available, and it
     * carries "&cd20" rather than "desired".
     */
    private void reportDisconnectWifi(Context context, boolean addToBlackList) {
        ReportManager2 repManager = new ReportManagerDelegate(context);
        if (repManager.isAvailable2()) {
            Report r = ReportBuilder.create("event");
            r.putField("event", "wifi_security_disconnect");
            r.putField("feature", "Security");
            r.putField("category", "Web Security");
            r.putField("action", "Disconnect Wi-Fi");
            r.putField("screen", "Wi-Fi Security - Open Wi-Fi Alert");
            if (addToBlackList) {
                r.putField("label", "Remember");
            }
            r.putField("interactive", "true");
            r.putField("userInitiated", "true");
            r.putField("&cd20", "true");
            repManager.report2(r);
            Log2.debug(tag, "reportEventDisconnectWifi");
        }
    }

    /**
     * Same shape as the disconnect report, but with the remain-connected event and action and with
     * desired set to "true". rememberWifi adds the "Remember" label.
     */
    private void reportRemainConnected(Context context, boolean rememberWifi) {
        ReportManager2 repManager = new ReportManagerDelegate(context);
        if (repManager.isAvailable2()) {
            Report r = ReportBuilder.create("event");
            r.putField("event", "wifi_security_remain_connected");
            r.putField("feature", "Security");
            r.putField("category", "Web Security");
            r.putField("action", "Remain On Wi-Fi");
            r.putField("screen", "Wi-Fi Security - Open Wi-Fi Alert");
            if (rememberWifi) {
                r.putField("label", "Remember");
            }
            r.putField("interactive", "true");
            r.putField("userInitiated", "true");
            r.putField("desired", "true");
            repManager.report2(r);
            Log2.debug(tag, "reportEventConnectWifi");
        }
    }

    @Override
    protected void bindThreatUi(Intent intent)
    {
        Bundle b = intent.getBundleExtra("extra_info");
        if (b != null)
        {
            authType = b.getInt("authentication_type", -1);
        }
        if (Log2.isLoggable(tag, Log.DEBUG))
            Log2.debug(tag, "mAuthType: " + authType);

        // authType is set before delegating, so any override that the base call reaches, such as
        // showOpenWifiLayout, already sees the current value.
        super.bindThreatUi(intent);
    }

    @Override
    protected void handleQueryResult(QueryResult result) {
        // Only REMAIN_CONNECTED stores the last choice here; WHITELIST_IT is reported but saves
        // nothing in this method.
        if (QueryResult.REMAIN_CONNECTED == result) {
            ProtectionConfig.getPreferences(getApplicationContext()).getEditor()
                    .putString(WifiChoices.lastChoice, WifiChoices.stayConnected + ":" + wifiSsid).apply();
        }

        // Results other than these four send no event but still reach the base handler.
        if (result == QueryResult.BLACKLIST_IT) {
            reportDisconnectWifi(getApplicationContext(), true);
        } else if (result == QueryResult.DISCONNECT_CURRENT) {
            reportDisconnectWifi(getApplicationContext(), false);
        } else if (result == QueryResult.WHITELIST_IT) {
            reportRemainConnected(getApplicationContext(), true);
        } else if (result == QueryResult.REMAIN_CONNECTED) {
            reportRemainConnected(getApplicationContext(), false);
        }
        super.handleQueryResult(result);
    }

    @Override
    protected  void showOpenWifiLayout(View aView) {

        // The WEP branch also binds the three activity icons here. Every other auth type,
        // including -1, uses the base layout.
        if (authType == WifiAuthType.WEP.ordinal()) {
            bindThreatSummary(
                    aView,
                    ResourceIds.ColorRes.wifi_top_color_orange,
                    ResourceIds.DrawableRes.unsecure_wifi,
                    ResourceIds.StringRes.wifi_general_description_unsecured,
                    wifiSsid,
                    ResourceIds.StringRes.wifi_threat_type_wep);

            bindThreatIcons(
                    aView,
                    ResourceIds.DrawableRes.ic_finance_dont,
                    ResourceIds.DrawableRes.ic_chat_dont,
                    ResourceIds.DrawableRes.ic_video);
        } else {
            super.showOpenWifiLayout(aView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.debug(tag, "onCreate");
        super.onCreate(savedInstanceState);
        // Sent once per creation, after the base setup in super.onCreate has run.
        reportScreenOpenWifiAlert(getApplicationContext());
    }
}
