/*
 * Reports whether the network described by the credentials is open or WEP-protected. findRisk
 * searches the saved network configurations first, then the live scan results, and returns an
 * OpenWifiRisk, a WepWifiRisk or null. scan runs that search on a TaskExecutor worker and reports
 * to the listener, while getRisk runs it on the caller's thread. Both paths read the SSID from the
 * BasicCredentials user name or the TokenCredentials token, and the scan path also reads a BSSID
 * from the BasicCredentials password.
 */
package com.zenrivio.android.wifi.impl.scanner;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.config.ScanTriggerStore;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.credential.TokenCredentials;
import com.zenrivio.android.wifi.impl.Utils.WifiUtils;
import com.zenrivio.android.wifi.impl.result.OpenWifiRisk;
import com.zenrivio.android.wifi.impl.result.WepWifiRisk;
import com.zenrivio.android.wifi.impl.result.WifiAuthType;
import com.zenrivio.android.wifi.result.WifiRisk;

import java.util.BitSet;
import java.util.List;

public class OpenWifiScanner implements WifiScanner {
    private static final String TAG = "OpenWifiScanner";

    private ScanListener listener;
    private Context context;

    public OpenWifiScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A risk from a saved network wins; the scan results are read only when the config search
     * returns null.
     */
    private WifiRisk findRisk(Credentials credentials) {
        WifiRisk risk = findRiskFromConfigNetworks(credentials);

        return (risk == null) ? findRiskFromScanResult(credentials) : risk;
    }

    /**
     * util method to get authentication type.
     */
    public WifiAuthType getAuthType(WifiConfiguration configuration) {

        BitSet setAllowedKeyManagement = configuration.allowedKeyManagement;

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.warn(TAG, "More than one auth type set: " + setAllowedKeyManagement);
        }

        WifiAuthType wifiType = WifiAuthType.OTHERS;

        // Bits are tested in a fixed priority order, so a config with both WPA_EAP and WPA2_PSK
        // set yields WPA_EAP. With no recognised bit, the result stays OTHERS.
        if (setAllowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            wifiType = WifiAuthType.IEEE8021X;
        } else if (setAllowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            wifiType = WifiAuthType.WPA_EAP;
        } else if (setAllowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK)) {
            wifiType = WifiAuthType.WPA2_PSK;
        } else if (setAllowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            wifiType = WifiAuthType.WPA_PSK;
        } else if (setAllowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            wifiType = WifiAuthType.NONE;   //open or wep
            // KeyMgmt NONE covers both open and WEP networks. A non-null first WEP key makes it
            // WEP, while an empty array or a null first key leaves it NONE.
            if (configuration.wepKeys.length > 0) {
                if (configuration.wepKeys[0] != null) {
                    wifiType = WifiAuthType.WEP;
                } else {
                    wifiType = WifiAuthType.NONE;
                }
            }
        }
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.warn(TAG, "auth type set: " + wifiType);
        }
        return wifiType;
    }

    /**
     * Classifies a capabilities string by substring, testing EAP before WPA2 and WPA2 before WPA
     * because WPA also appears inside WPA2. A string containing WPA2-PSK gives WPA2_PSK, one
     * containing WPA2-EAP gives WPA_EAP, and a null or unmatched string gives NONE.
     */
    public WifiAuthType parseAuthType(String wifiCaps) {
        WifiAuthType wifiType = WifiAuthType.NONE;

        if (wifiCaps != null) {
            if (wifiCaps.contains("EAP")) {
                wifiType = WifiAuthType.WPA_EAP;
            } else if (wifiCaps.contains("WPA2")) {
                wifiType = WifiAuthType.WPA2_PSK;
            } else if (wifiCaps.contains("WPA")) {
                wifiType = WifiAuthType.WPA_PSK;
            } else if (wifiCaps.contains("WEP")) {
                wifiType = WifiAuthType.WEP;
            } else {
                wifiType = WifiAuthType.NONE;
            }
        }

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.warn(TAG, "auth type is: " + wifiType);
        }

        return wifiType;
    }


    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void scan(final Credentials credentials) {

        // Null credentials end the call with no callback of either kind.
        if (credentials == null) {
            return;
        }

        if (listener != null) {
            listener.onScanStarted(this, credentials);
        }

        // The listener field is read again when the worker finishes, so a listener set or cleared
        // in between decides whether the result is delivered.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WifiRisk risk = findRisk(credentials);

                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "risk is " + risk);
                }
                if (listener != null) {
                    listener.onScanFinished(OpenWifiScanner.this, credentials, risk);
                }
            }
        });
    }

    @Override
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public boolean isBssidConnected(BasicCredentials credential) {
        return WifiUtils.isBssidConnected(context, credential);
    }


    /**
     * Runs the same lookup as scan, but synchronously, returning the risk or null to the caller.
     */
    public WifiRisk getRisk(Credentials credentials) {
        return findRisk(credentials);
    }

    public List<WifiConfiguration> getConfiguredNetworks2() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConfiguredNetworks();
    }

    /* package */ WifiRisk findRiskFromScanResult(Credentials credentials) {
        Log2.debug(TAG, "findRiskFromScanResult");

        // This is null when the wifi service call failed; the loop is then skipped and null is
        // returned.
        List<ScanResult> scanResults = getScanResults();

        String bssid = "";
        String ssid = "";

        if (credentials instanceof BasicCredentials) {
            bssid = ((BasicCredentials) credentials).getPassword();
            ssid = ((BasicCredentials) credentials).getUserName();
        } else if (credentials instanceof TokenCredentials) {
            ssid = ((TokenCredentials) credentials).getToken();
        }

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "bssid is " + bssid);
            Log2.debug(TAG, "ssid  is " + ssid);
        }

        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                BasicCredentials credential = new BasicCredentials(scanResult.SSID, scanResult.BSSID);

                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "scanResult.BSSID  is " + scanResult.BSSID);
                    Log2.debug(TAG, "scanResult.SSID   is " + scanResult.SSID);
                }

                // A non-empty BSSID decides the match on its own and the SSID is ignored; the SSID
                // branch runs only when no BSSID was given.
                if (!TextUtils.isEmpty(bssid)) {
                    if (bssid.equals(scanResult.BSSID)) {
                        //found! then check auth type
                        WifiAuthType wifiType = parseAuthType(scanResult.capabilities);

                        // A matching entry with WPA or EAP security does not end the search; the
                        // loop goes on to later entries.
                        if (wifiType == WifiAuthType.NONE) {
                            return new OpenWifiRisk(context, System.currentTimeMillis());
                        } else if (wifiType == WifiAuthType.WEP) {
                            return new WepWifiRisk(context, System.currentTimeMillis());
                        }
                    }
                } else if (!TextUtils.isEmpty(ssid)) {
                    // In this branch a scan result counts only if its SSID matches and its BSSID is
                    // the connected one.
                    if ((ssid.equals(scanResult.SSID) || ssid.equals("\"" + scanResult.SSID + "\""))
                            && isBssidConnected(credential)) {
                        WifiAuthType wifiType = parseAuthType(scanResult.capabilities);
                        if (wifiType == WifiAuthType.NONE) {
                            return new OpenWifiRisk(context, System.currentTimeMillis());
                        } else if (wifiType == WifiAuthType.WEP) {
                            return new WepWifiRisk(context, System.currentTimeMillis());
                        }
                    } else {
                        Log2.debug(TAG, "scanResult.SSID  " + scanResult.SSID + " bypassed!");
                    }
                }
            }
        }
        return null;
    }

    /**
     * public util API to get current Wifi scan result list.
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> scanResults = null;
        try {
            WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            scanResults = mWifiManager.getScanResults();
            // On API 28 and later, when the cached list is null or empty and the change-wifi-state
            // permission check passes, the trigger is recorded in ScanTriggerStore before
            // startScan is requested. This call still returns the empty or null list, so fresh
            // results are seen only by a later call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && WifiUtils.hasChangeWifiStatePermission(context) &&
                    (scanResults == null || scanResults.isEmpty())) {
                ScanTriggerStore.getInstance(context).setScanTriggered();
                mWifiManager.startScan();
            }
        } catch (Exception ex) {
            Log2.debug(TAG, "", ex);
        }
        return scanResults;
    }

    /* package */ WifiRisk findRiskFromConfigNetworks(Credentials credentials) {
        Log2.debug(TAG, "findRiskFromConfigNetworks");

        List<WifiConfiguration> networks = getConfiguredNetworks2();
        String bssid = "";
        String ssid = "";

        if (credentials instanceof BasicCredentials) {
            bssid = ((BasicCredentials) credentials).getPassword();
            ssid = ((BasicCredentials) credentials).getUserName();
        } else if (credentials instanceof TokenCredentials) {
            ssid = ((TokenCredentials) credentials).getToken();
        }

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "bssid is " + bssid);
            Log2.debug(TAG, "ssid  is " + ssid);
        }

        if (networks != null) {
            for (WifiConfiguration wifiConfig : networks) {

                if (wifiConfig == null) {
                    continue;
                }
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "wifiConfig.BSSID  is " + wifiConfig.BSSID);
                    Log2.debug(TAG, "wifiConfig.SSID   is " + wifiConfig.SSID);
                }

                // Only the SSID is used here; a BSSID taken from BasicCredentials is logged but
                // not compared.
                if (!TextUtils.isEmpty(ssid)) {
                    // The name matches if it equals the stored SSID, or equals the stored SSID
                    // wrapped in double quotes, so a name of "Home" with its quotes matches a
                    // stored Home.
                    if (ssid.equals(wifiConfig.SSID) || ssid.equals("\"" + wifiConfig.SSID + "\"")) {
                        WifiAuthType wifiType = getAuthType(wifiConfig);

                        // A saved network counts only while its status is CURRENT. An open or WEP
                        // config in any other state is skipped, and WPA, EAP or OTHERS configs
                        // never yield a risk here.
                        if (wifiType == WifiAuthType.NONE && wifiConfig.status == WifiConfiguration.Status.CURRENT) {
                            return new OpenWifiRisk(context, System.currentTimeMillis());
                        } else if (wifiType == WifiAuthType.WEP && wifiConfig.status == WifiConfiguration.Status.CURRENT) {
                            return new WepWifiRisk(context, System.currentTimeMillis());
                        }
                    }
                }
            }
        }

        return null;
    }
}
