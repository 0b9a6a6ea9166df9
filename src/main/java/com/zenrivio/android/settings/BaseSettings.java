package com.zenrivio.android.settings;

import android.content.Context;

import java.util.Collection;

/**
 * A settings storage whose subclasses keep some values elsewhere than in its preferences, and
 * tell the storage's listeners themselves when those change.
 */
public class BaseSettings extends PreferenceSettings {
    public BaseSettings(Context context, String name) {
        super(context, name);
    }

    protected void notifyKeysChanged(Collection<String> keys) {
        for (String key : keys) {
            onSharedPreferenceChanged(getPreferences(), key);
        }
    }
}
