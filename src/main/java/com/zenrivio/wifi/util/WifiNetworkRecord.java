/*
 * Plain mutable record of one Wi-Fi network's identity, when it was seen, and its risk type and
 * count.
 */
package com.zenrivio.wifi.util;

import com.zenrivio.android.wifi.result.WifiRisk;

public class WifiNetworkRecord {
    public String ssid;
    public String bssid;
    public long firstSeenTime;
    public long lastSeenTime;
    public WifiRisk.RiskType riskType;
    public int riskCount;
    public long timestamp;
}
