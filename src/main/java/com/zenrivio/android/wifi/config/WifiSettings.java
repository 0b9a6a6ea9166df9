package com.zenrivio.android.wifi.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Settings of the Wi-Fi engine: detectors, the SSL-strip probe and the report upload. Values come
 * from the storage named NAME (WifiStorage), each with its default.
 */
public class WifiSettings {
    public static final String NAME = "wifi.engine.config";
    private static WifiSettings instance;
    private final Context context;
    private final SharedPreferences prefs;

    private WifiSettings(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized WifiSettings getInstance(Context context) {
        if (instance == null) {
            instance = new WifiSettings(context);
        }
        return instance;
    }

    /** Seconds between ARP checks after the fast ones. */
    public long getArpInterval() {
        return prefs.getLong("arp_interval", 60);
    }

    /** Seconds between neighbour table checks after the fast ones. */
    public long getNeighborSpoofingInterval() {
        return prefs.getLong("neighbor_interval", 60);
    }

    public boolean isArpEnabled() {
        return prefs.getBoolean("arp_enabled", true);
    }

    public boolean isNeighborSpoofingEnabled() {
        return prefs.getBoolean("neighbor_enabled", true);
    }

    public boolean isSslStripEnabled() {
        return prefs.getBoolean("ssl_strip_enabled", true);
    }

    public boolean isKarmaEnabled() {
        return prefs.getBoolean("karma_enabled", true);
    }

    /** The page the SSL-strip check fetches over HTTPS. */
    public String getSslStripUrl() {
        return prefs.getString("ssl_strip_url", "");
    }

    /** Text the probe page holds when the expected server answered. */
    public String getSslStripToken() {
        return prefs.getString("ssl_strip_token", "wifi-probe-page");
    }

    /** Hours an SSL-strip result stays cached for a BSSID. */
    public long getSslStripTtl() {
        return prefs.getLong("ssl_strip_ttl", 24);
    }

    /** Seconds for the probe's connect and read. */
    public int getSslStripDetectionTimeout() {
        return prefs.getInt("ssl_strip_timeout", 10);
    }

    /** Where Wi-Fi reports are posted. */
    public String getServerUrl() {
        return prefs.getString("server_url", "");
    }

    public String getMacKey() {
        return prefs.getString("mac_key", "");
    }

    public String getEncryptionKey() {
        return prefs.getString("encryption_key", "");
    }

    /** Milliseconds between report uploads. */
    public long getDataReportInterval() {
        return prefs.getLong("report_interval", 24L * 3600 * 1000);
    }

    public boolean isReportEnabled() {
        return prefs.getBoolean("report_enabled", true);
    }

    public int getAffId() {
        return prefs.getInt("aff_id", 0);
    }

    public String getDeviceId(Context context) {
        return prefs.getString("device_id",
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public String getPackageId() {
        return prefs.getString("package_id", "");
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getPackageVersion() {
        PackageInfo info = getPackageInfo(context.getPackageName());
        return info != null ? info.versionName : "";
    }

    /** Null when the package is not installed. */
    public PackageInfo getPackageInfo(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
