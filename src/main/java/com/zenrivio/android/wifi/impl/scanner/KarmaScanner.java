/*
 * Flags a risk when one BSSID appears more than once in the latest Wi-Fi scan results and one of
 * those entries carries the network name under test. scan sends onScanStarted, then on a
 * TaskExecutor worker groups the results by BSSID through scanResultsByBssid, matches them against
 * the credentials, and reports a KarmaRisk or null through onScanFinished. Nothing runs unless a
 * listener was set before scan is called.
 */
package com.zenrivio.android.wifi.impl.scanner;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.credential.TokenCredentials;
import com.zenrivio.android.wifi.impl.result.KarmaRisk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KarmaScanner implements WifiScanner {

    private final Context context;
    private ScanListener listener;

    public KarmaScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Builds a BSSID-to-results map from the current scan results, so two entries sharing BSSID X
     * give one list of size 2 under X. If the wifi system service is unavailable, the map is empty
     * and scan reports null.
     */
    private Map<String/*BSSID*/, List<ScanResult>> scanResultsByBssid() {
        Map<String/*BSSID*/, List<ScanResult>> resultByBssid = new HashMap<String, List<ScanResult>>();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            List<ScanResult> resultList = wifiManager.getScanResults();
            for (ScanResult result : resultList) {
                List<ScanResult> list = resultByBssid.get(result.BSSID);
                if (list == null) {
                    list = new ArrayList<ScanResult>(1);
                    resultByBssid.put(result.BSSID, list);
                }
                list.add(result);
            }
        }
        return resultByBssid;
    }

    @Override
    public String getName() {
        return "KarmaScanner";
    }

    @Override
    public void scan(final Credentials credentials) {
        // The listener is read once into a local, so the worker reports to the same listener that
        // got onScanStarted even if setListener runs meanwhile. With no listener, scan does
        // nothing at all.
        final ScanListener scanListener = listener;
        if (scanListener != null) {
            scanListener.onScanStarted(this, credentials);
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, List<ScanResult>> resultByBssid = scanResultsByBssid();
                    boolean foundKarma = false;
                    if (credentials instanceof BasicCredentials) {
                        BasicCredentials basicCredentials = (BasicCredentials) credentials;
                        // For BasicCredentials, the password holds the BSSID to look up and the
                        // user name holds the network name to match.
                        List<ScanResult> list = resultByBssid.get(basicCredentials.getPassword());
                        // A BSSID seen in only one scan entry never counts; it must appear in at
                        // least two.
                        if (list != null && list.size() > 1) {
                            for (ScanResult result : list) {
                                // The name matches either as given or as the scan SSID wrapped in
                                // double quotes, so a user name of "Cafe" with its quotes matches
                                // scan SSID Cafe. The break stops after the first match, so this
                                // branch sends at most one KarmaRisk.
                                if (result.SSID.equals(basicCredentials.getUserName()) ||
                                        ("\"" + result.SSID + "\"").equals(basicCredentials.getUserName())) {
                                    scanListener.onScanFinished(KarmaScanner.this, credentials, new KarmaRisk(context, basicCredentials.getPassword(), System.currentTimeMillis()));
                                    foundKarma = true;
                                    break;
                                }
                            }
                        }
                    } else if (credentials instanceof TokenCredentials) {
                        // For TokenCredentials, the token is the network name and every BSSID
                        // group is checked. The inner break ends only that group, so each matching
                        // group sends its own onScanFinished naming its BSSID.
                        for (List<ScanResult> list : resultByBssid.values()) {
                            if (list.size() > 1) {
                                TokenCredentials tokenCredentials = (TokenCredentials) credentials;
                                for (ScanResult result : list) {
                                    if (tokenCredentials.getToken().equals(result.SSID) ||
                                            ("\"" + result.SSID + "\"").equals(tokenCredentials.getToken())) {
                                        scanListener.onScanFinished(KarmaScanner.this, credentials, new KarmaRisk(context, result.BSSID, System.currentTimeMillis()));
                                        foundKarma = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // A run with no match still ends with one finish callback, carrying null.
                    if (!foundKarma) {
                        scanListener.onScanFinished(KarmaScanner.this, credentials, null);
                    }
                }
            });
        }
    }

    @Override
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }
}
