/*
 * Captures the current Wi-Fi gateway IP, BSSID and SSID from the system WifiManager at
 * construction time. Both detectors take one snapshot before reading their tables and another
 * after it; equals compares the two by BSSID and gateway to tell whether the connection changed in
 * between.
 */
package com.zenrivio.android.wifi.impl.monitor;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenrivio.android.wifi.impl.Utils.WifiUtils;

public class ConnectionSnapshot {
    public String gateway;
    public String bssid;
    public String ssid;

    private Context context;

    public ConnectionSnapshot(Context context) {
        this.context = context.getApplicationContext();
        // Any field can be null: gateway when the DHCP lookup throws, and BSSID and SSID when no
        // connection info is returned.
        this.gateway = readGateway();

        WifiInfo info = readConnectionInfo();
        if (info != null) {
            bssid = info.getBSSID();
            ssid = info.getSSID();
        }
    }

    private String readGateway() {
        int gatewayInt = 0;
        String gateway = null;

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // DhcpInfo gives the gateway as an int, which WifiUtils.ipToString converts; any
            // exception, including a null WifiManager or null DhcpInfo, is swallowed and yields
            // null.
            gatewayInt = wifiManager.getDhcpInfo().gateway;
            gateway = WifiUtils.ipToString(gatewayInt);
        } catch (Exception e) {
        }

        return gateway;
    }

    private WifiInfo readConnectionInfo() {
        WifiInfo info = null;

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            info = wifiManager.getConnectionInfo();
        } catch (Exception e) {
        }

        return info;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }

        if (another == null || getClass() != another.getClass()) {
            return false;
        }

        ConnectionSnapshot obj = (ConnectionSnapshot) another;

        // SSID is left out, so two snapshots with the same BSSID and gateway are equal even when
        // their SSIDs differ; two null fields also count as equal.
        return (bssid != null ? bssid.equals(obj.bssid) : obj.bssid == null)
                && (gateway != null ? gateway.equals(obj.gateway) : obj.gateway == null);
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, which keeps it consistent with equals.
        int result = bssid != null ? bssid.hashCode() : 0;
        return 31 * result + (gateway != null ? gateway.hashCode() : 0);
    }
}
