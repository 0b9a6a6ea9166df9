package com.zenrivio.AppPrivacy.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app privacy settings (preferences "apconfig"): the feature switch, real-time (on-install)
 * scan, the scheduled scan's interval and its missed, retry and pre-trigger flags. Listeners get
 * the key of each setting that changes.
 */
public class ApConfig implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static ApConfig instance = null;
    private final SharedPreferences prefs;
    private final List<ApConfigListener> listeners = new CopyOnWriteArrayList<ApConfigListener>();

    private ApConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("apconfig", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    public static synchronized ApConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ApConfig(context);
        }
        return instance;
    }

    public void registerListener(ApConfigListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        for (ApConfigListener l : listeners) {
            l.onConfigChanged(key);
        }
    }

    public boolean isApEnabled() {
        return prefs.getBoolean("apconfig_status", true);
    }

    public boolean isOasEnabled() {
        return prefs.getBoolean("apconfig_oas_status", true);
    }

    public void setRealtimeScanEnabled(boolean enabled) {
        prefs.edit().putBoolean("apconfig_oas_status", enabled).commit();
    }

    /**
     * Weekly by default, on Sunday at 1:00, randomized.
     */
    public IntervalSetting getOssConfig() {
        IntervalSetting s = new IntervalSetting();
        s.type = prefs.getInt("apconfig_oss_type", 2);
        s.day = prefs.getInt("apconfig_oss_date", 1);
        s.time = prefs.getLong("apconfig_oss_time", 60 * 60);
        s.randomized = prefs.getBoolean("apconfig_oss_randomized", true);
        return s;
    }

    public void setOssConfig(IntervalSetting s) {
        prefs.edit().putInt("apconfig_oss_type", s.type).putInt("apconfig_oss_date", s.day)
                .putLong("apconfig_oss_time", s.time).putBoolean("apconfig_oss_randomized", s.randomized).commit();
    }

    public boolean isOssMissed() {
        return prefs.getBoolean("apconfig_oss_missed", false);
    }

    public void setOssMissed(boolean missed) {
        prefs.edit().putBoolean("apconfig_oss_missed", missed).commit();
    }

    public boolean isOssRetry() {
        return prefs.getBoolean("apconfig_oss_retry", false);
    }

    public void setOssRetry(boolean retry) {
        prefs.edit().putBoolean("apconfig_oss_retry", retry).commit();
    }

    public boolean isOssPreTriggered() {
        return prefs.getBoolean("apconfig_oss_pretriggered", false);
    }

    public void setOssPreTriggered(boolean preTriggered) {
        prefs.edit().putBoolean("apconfig_oss_pretriggered", preTriggered).commit();
    }
}
