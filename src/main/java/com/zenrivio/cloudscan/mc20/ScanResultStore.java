package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Map;

/**
 * The cloud's last answer for each app (kept as JSON in preferences), with the app's details.
 */
public class ScanResultStore {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static ScanResultStore instance = null;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private ScanResultStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cloudscan_results", Context.MODE_PRIVATE);
    }

    public static synchronized ScanResultStore getInstance(Context context) {
        if (instance == null) {
            instance = new ScanResultStore(context);
        }
        return instance;
    }

    private ScanResult2 read(String packageName) {
        String json = prefs.getString(packageName, null);
        return (json == null) ? null : gson.fromJson(json, ScanResult2.class);
    }

    private void write(String packageName, ScanResult2 result) {
        prefs.edit().putString(packageName, gson.toJson(result)).commit();
    }

    public synchronized void putScanResult(ScanResult2 result) {
        write(result.appInfo.packageName, result);
    }

    /**
     * The answer for the app if it is at most maxAgeDays old, else null.
     */
    public synchronized ScanResult2 getScanResult(String packageName, int maxAgeDays) {
        ScanResult2 r = read(packageName);
        if (r == null || r.reputation == null || System.currentTimeMillis() - r.time > maxAgeDays * DAY) {
            return null;
        }
        return r;
    }

    /**
     * Keeps the app's new details; its old answer no longer holds for the new version.
     */
    public synchronized void updatePackage(String packageName, AppInfo appInfo) {
        write(packageName, new ScanResult2(appInfo, null, 0));
    }

    /**
     * Records the app's state (e.g. 15 = newly installed, not looked up yet).
     */
    public synchronized void setPackageState(String packageName, int state) {
        ScanResult2 r = read(packageName);
        if (r == null) {
            AppInfo info = new AppInfo();
            info.packageName = packageName;
            r = new ScanResult2(info, null, 0);
        }
        r.state = state;
        write(packageName, r);
    }

    public synchronized void removePackage(String packageName) {
        prefs.edit().remove(packageName).commit();
    }

    /**
     * Moves every answer's time by the clock change, so answers keep their age.
     */
    public synchronized void applyTimeDelta(long delta) {
        SharedPreferences.Editor e = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            ScanResult2 r = gson.fromJson(String.valueOf(entry.getValue()), ScanResult2.class);
            r.time += delta;
            e.putString(entry.getKey(), gson.toJson(r));
        }
        e.commit();
    }

    public synchronized void clear() {
        prefs.edit().clear().commit();
    }
}
