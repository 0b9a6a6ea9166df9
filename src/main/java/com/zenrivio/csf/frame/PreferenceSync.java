package com.zenrivio.csf.frame;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Pushes a preferences file into its owner: start loads it once (posted to the current thread's
 * looper, so the owner is running by then) and then reports each changed key.
 */
abstract class PreferenceSync implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final SharedPreferences prefs;

    PreferenceSync(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void start() {
        prefs.registerOnSharedPreferenceChangeListener(this);
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onLoad(prefs);
            }
        });
    }

    public void stop() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (key != null) {
            onChanged(preferences, key);
        }
    }

    protected abstract void onLoad(SharedPreferences preferences);

    protected abstract void onChanged(SharedPreferences preferences, String key);
}
