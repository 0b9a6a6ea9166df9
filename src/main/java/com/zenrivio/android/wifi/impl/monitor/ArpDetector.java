/*
 * Detects gateway MAC changes on a single Wi-Fi connection. The first call records the gateway IP,
 * SSID, BSSID and the gateway's resolved MAC as a baseline. Later calls on the same BSSID and
 * gateway resolve the MAC again and report an ArpSpoofingRisk when it differs from the stored MAC.
 * The baseline, the last accepted result and the MAC are shared under lock, both with subclasses
 * such as ArpTableMonitor and with the check task that reads result for duplicate suppression. A
 * listener, if one is set, receives any risks that callers pass to notifyRisk.
 */
package com.zenrivio.android.wifi.impl.monitor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.impl.Utils.WifiUtils;
import com.zenrivio.android.wifi.impl.result.ArpSpoofingRisk;
import com.zenrivio.android.wifi.result.WifiRisk;

/**
 * ArpDetector detects ARP spoofing by comparing the MAC address of the gateway
 * between two checks on the same connection.
 */
public class ArpDetector {
    /**
     * These four fields, together with result, hold the baseline for the connection currently
     * being watched; a null gateway means no baseline has been taken yet.
     */
    protected String mac;
    protected String gateway;
    protected String ssid;
    protected String bssid;
    
    /**
     * Holds the wait time in seconds; it is written by ArpCheckRunnable under the monitor's
     * stateLock, not by this class.
     */
    protected long checkInterval  = 0;

    /**
     * Guards the baseline fields and result. saveState and reset lock it again from inside
     * detectArpSpoofing and each other, which is allowed because Java monitors are reentrant.
     */
    protected Object lock = new Object();

    protected RiskListener listener = null;
    /**
     * Holds the most recent risk that passed every check; it stays null until one does, and
     * ArpCheckRunnable reads it to skip repeated notifications.
     */
    protected ArpSpoofingRisk result = null;

    protected Context context;

    public ArpDetector(Context context) {
        // Keeping the application context ties the detector to the application's lifetime rather
        // than to whatever component created it.
        this.context = context.getApplicationContext();
    }

    public String resolveMac(String ip) {
        return WifiUtils.getMacForIp(ip);
    }

    /**
     * When no listener is set, the risk is silently dropped.
     */
    protected void notifyRisk(BasicCredentials credentials, WifiRisk risk) {
        if (listener != null) {
            listener.onRiskDetected(credentials, risk);
        }
    }

    public void setListener(RiskListener listener) {
        this.listener = listener;
    }

    protected void saveState(String gateway, String ssid, String bssid, String mac, ArpSpoofingRisk result) {
        synchronized (lock) {
            this.gateway = gateway;
            this.ssid = ssid;
            this.bssid = bssid;
            this.result = result;
            this.mac = mac;
        }
    }

    public boolean isWifiConnected() {
        return WifiUtils.isWifiConnected(context);
    }

    public boolean hasPermission() {
        return WifiUtils.hasAccessWifiStatePermission(context);
    }

    /**
     * Put the ARP detector in the initial state
     */
    protected void reset() {
        synchronized (lock) {
            // Clearing gateway to null makes the next detectArpSpoofing call take a fresh baseline
            // instead of comparing.
            saveState(null, null, null, null, null);
        }
    }

    public ConnectionSnapshot getSnapshot() {
        return new ConnectionSnapshot(context);
    }

    /**
     * Returns null when there is no gateway or BSSID, on the baseline and reset passes, and when
     * the MAC is unchanged or cannot be compared. A risk is returned only when the connection is
     * unchanged and the MAC differs. For example, a stored MAC and a new one that differ only in
     * letter case give no risk, because equalsIgnoreCase treats them as equal.
     */
    protected ArpSpoofingRisk detectArpSpoofing() {
        ArpSpoofingRisk risk = null;

        ConnectionSnapshot snapshot = getSnapshot();

        if (TextUtils.isEmpty(snapshot.gateway)) {
            risk = null;
        } else if (TextUtils.isEmpty(snapshot.bssid)) {
            risk = null;
        } else {

            if (Log2.isLoggable("ArpDetector", Log.DEBUG)) {
                Log2.debug("ArpDetector", "this is " + this + ", old gateway = " + gateway + "; old bssid = " + bssid);
                Log2.debug("ArpDetector", "this is " + this + ", gateway = " + snapshot.gateway + "; bssid = "
                        + snapshot.bssid + "; ssid = " + snapshot.ssid);
            }

            synchronized (lock) {
                // On the first pass, and after reset, the MAC is resolved right away so that the
                // next pass on the same connection can compare against it.
                if (gateway == null) {
                    saveState(snapshot.gateway, snapshot.ssid, snapshot.bssid, resolveMac(snapshot.gateway), null);
                    risk = null;
                } else if (snapshot.bssid.equals(bssid) && snapshot.gateway.equals(gateway)) {
                    String iMac = resolveMac(snapshot.gateway);
                    if (Log2.isLoggable("ArpDetector", Log.DEBUG)) {
                        Log2.debug("ArpDetector", "this is " + this + ", mac = " + iMac);
                    }

                    // If either MAC is missing, the branch below records the new MAC and reports
                    // nothing, so one failed lookup never raises a risk.
                    if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(iMac)) {
                        if (!mac.equalsIgnoreCase(iMac)) {
                            risk = new ArpSpoofingRisk(context, iMac, gateway, ssid, bssid, System.currentTimeMillis());

                            // discard the result if the connection changed meanwhile
                            ConnectionSnapshot currentSnapshot = getSnapshot();
                            // A second snapshot is taken after the MAC lookup, because the
                            // connection may have changed while the ARP table was being read;
                            // equals compares the BSSID and gateway.
                            if (!snapshot.equals(currentSnapshot)) {
                                risk = null;

                                if (Log2.isLoggable("ArpDetector", Log.DEBUG)) {
                                    Log2.debug("ArpDetector", "BSSID changed!");
                                }
                            } else if (iMac.equalsIgnoreCase(currentSnapshot.bssid)) {

                                if (Log2.isLoggable("ArpDetector", Log.DEBUG)) {
                                    Log2.debug("ArpDetector", "New MAC address is same as BSSID!");
                                }

                                risk = null;
                            } else {
                                result = risk;

                                if (Log2.isLoggable("ArpDetector", Log.DEBUG)) {
                                    Log2.debug("ArpDetector", "Arp Spoofing: BSSID = " + risk.getSsid() + "; old mac = " + mac
                                            + "; new mac = " + risk.getMac());
                                }
                            }

                            // The baseline MAC moves to the new value in all three outcomes, so
                            // the same change is never compared against the old MAC again.
                            mac = iMac;

                        } else {
                            risk = null;
                        }
                    } else {
                        risk = null;
                        mac = iMac;
                    }
                } else {
                    // A new network resets the baseline with a null MAC; the next pass on it goes
                    // through the missing-MAC branch, which records the MAC without reporting.
                    saveState(snapshot.gateway, snapshot.ssid, snapshot.bssid, null, null);
                    risk = null;
                }
            }
        }

        return risk;
    }
}
