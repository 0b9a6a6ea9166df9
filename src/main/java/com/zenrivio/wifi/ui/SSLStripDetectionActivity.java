/*
 * Handles the SSL strip alert pop-up, leaving layout and choices to the base activity and adding
 * analytics. onCreate sends a screen report after base creation. handleQueryResult reports each of
 * four user answers as a disconnect or remain-connected event, then passes the result unchanged to
 * the base handler. Reports are skipped whenever the report manager is unavailable.
 */
package com.zenrivio.wifi.ui;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;

public class SSLStripDetectionActivity extends WiFiPopUpBaseActivity{
    private static String tag = SSLStripDetectionActivity.class.getSimpleName();

    private void reportScreenStripAlert(Context context) {
        ReportManager2 repManager = new ReportManagerDelegate(context);
        if (repManager.isAvailable2()) {
            Report r = ReportBuilder.create("screen");
            r.putField("screen", "Wi-Fi Security - Strip Alert");
            r.putField("feature", "Security");
            r.putField("userInitiated", "");
            repManager.report2(r);
            Log2.debug(tag, "reportScreenStripAlert");
        }
    }

    /**
     * Blacklisting and a one-off disconnect send the same event; addToBlackList only adds a
     * "Remember" label. Unlike the open Wi-Fi alert's version, desired is sent as "true".
     */
    private void reportDisconnectWifi(Context context, boolean addToBlackList) {
        ReportManager2 repManager = new ReportManagerDelegate(context);
        if (repManager.isAvailable2()) {
            Report r = ReportBuilder.create("event");
            r.putField("event", "wifi_security_disconnect");
            r.putField("feature", "Security");
            r.putField("category", "Web Security");
            r.putField("action", "Disconnect Wi-Fi");
            r.putField("screen", "Wi-Fi Security - Strip Alert");
            if (addToBlackList) {
                r.putField("label", "Remember");
            }
            r.putField("interactive", "true");
            r.putField("userInitiated", "true");
            r.putField("desired", "true");
            repManager.report2(r);
            Log2.debug(tag, "reportEventDisconnectWifi");
        }
    }

    /**
     * rememberWifi adds the "Remember" label, which separates whitelisting from a one-off
     * remain-connected answer.
     */
    private void reportRemainConnected(Context context, boolean rememberWifi) {
        ReportManager2 repManager = new ReportManagerDelegate(context);
        if (repManager.isAvailable2()) {
            Report r = ReportBuilder.create("event");
            r.putField("event", "wifi_security_remain_connected");
            r.putField("feature", "Security");
            r.putField("category", "Web Security");
            r.putField("action", "Remain On Wi-Fi");
            r.putField("screen", "Wi-Fi Security - Strip Alert");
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

    /**
     * Unlike the open Wi-Fi alert, no last choice is saved here; the result is only reported. Any
     * other value goes straight to the base handler without an event.
     */
    @Override
    protected void handleQueryResult(QueryResult result) {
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
    protected void onCreate(Bundle savedInstanceState)
    {
        // Logged before super.onCreate. The screen report follows it, so each creation sends one
        // screen report when reporting is available.
        Log2.debug(tag, "onCreate");
        super.onCreate(savedInstanceState);
        reportScreenStripAlert(getApplicationContext());
    }
}
