package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Locale;

/**
 * The cloud scan's settings: the scan and detection (infection report) servers with their keys,
 * the device's identity, and the report schedule.
 */
public class CloudSettingsImpl {
    private final SharedPreferences prefs;

    CloudSettingsImpl(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cloudscan_settings", Context.MODE_PRIVATE);
    }

    private static CloudScanManager.StringPair pair(String first, String second) {
        CloudScanManager.StringPair p = new CloudScanManager.StringPair();
        p.first = first;
        p.second = second;
        return p;
    }

    public void setScanServer(CloudScanManager.StringPair server) {
        prefs.edit().putString("scan_url", server.first).putString("scan_key", server.second).commit();
    }

    /**
     * The scan server's URL and key; both null until set.
     */
    public CloudScanManager.StringPair getScanServer() {
        return pair(prefs.getString("scan_url", null), prefs.getString("scan_key", null));
    }

    public void setDetectionServer(CloudScanManager.StringPair server) {
        prefs.edit().putString("det_url", server.first).putString("det_key", server.second).commit();
    }

    public CloudScanManager.StringPair getReportServerConfig() {
        return pair(prefs.getString("det_url", null), prefs.getString("det_key", null));
    }

    public void setLocale(Locale locale) {
        prefs.edit().putString("locale", locale.toString()).commit();
    }

    public String getLocale() {
        return prefs.getString("locale", Locale.getDefault().toString());
    }

    public void setDeviceIdentifier(String id) {
        prefs.edit().putString("device_id", id).commit();
    }

    public String getDeviceIdentifier() {
        return prefs.getString("device_id", "");
    }

    public String getAffiliateId() {
        return prefs.getString("aff_id", "0");
    }

    public void enableEnhancedScan() {
        prefs.edit().putBoolean("enhanced_scan", true).commit();
    }

    public void disableEnhancedScan() {
        prefs.edit().putBoolean("enhanced_scan", false).commit();
    }

    /**
     * Enhanced scans send the app's certificate and installer along with its hash.
     */
    public boolean isEnhancedScanEnabled() {
        return prefs.getBoolean("enhanced_scan", true);
    }

    public void setInfectionReportEnabled(boolean enabled) {
        setReportEnabled(enabled);
    }

    /**
     * Remembers the difference between the wall clock and the time since boot.
     */
    public void updateTimeOffset() {
        prefs.edit().putLong("time_offset", System.currentTimeMillis() - SystemClock.elapsedRealtime()).commit();
    }

    public long getTimeOffset() {
        return prefs.getLong("time_offset", System.currentTimeMillis() - SystemClock.elapsedRealtime());
    }

    public boolean isReportMissed(boolean defValue) {
        return prefs.getBoolean("report_missed", defValue);
    }

    public void setReportMissed(boolean missed) {
        prefs.edit().putBoolean("report_missed", missed).commit();
    }

    public boolean isReportEnabled(boolean defValue) {
        return prefs.getBoolean("report_enabled", defValue);
    }

    public void setReportEnabled(boolean enabled) {
        prefs.edit().putBoolean("report_enabled", enabled).commit();
    }

    public boolean isEnabled(boolean defValue) {
        return prefs.getBoolean("action_report_enabled", defValue);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("action_report_enabled", enabled).commit();
    }

    /**
     * 1 = daily, 2 = weekly, else paused.
     */
    public int getReportPeriod(int defValue) {
        return prefs.getInt("report_period", defValue);
    }

    public int getReportDayOfWeek(int defValue) {
        return prefs.getInt("report_day", defValue);
    }

    /**
     * Seconds into the day; -1 until one is picked.
     */
    public long getReportTime(long defValue) {
        return prefs.getLong("report_time", defValue);
    }

    public void setReportTime(long seconds) {
        prefs.edit().putLong("report_time", seconds).commit();
    }

    public long getReportWindowStart(long defValue) {
        return prefs.getLong("report_window_start", defValue);
    }

    public long getReportWindowEnd(long defValue) {
        return prefs.getLong("report_window_end", defValue);
    }

    public boolean isWifiOnly(boolean defValue) {
        return prefs.getBoolean("wifi_only", defValue);
    }

    public void setWifiOnly(boolean wifiOnly) {
        prefs.edit().putBoolean("wifi_only", wifiOnly).commit();
    }

    public boolean isNetworkAllowed(boolean defValue) {
        return prefs.getBoolean("network_allowed", defValue);
    }
}
