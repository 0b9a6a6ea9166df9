package com.zenrivio.android.wifi.config;

import android.content.Context;

import com.zenrivio.android.settings.PreferenceSettings;

/**
 * The storage of the Wi-Fi engine's settings, which WifiSettings reads.
 */
public class WifiStorage extends PreferenceSettings {
    public WifiStorage(Context context) {
        super(context, WifiSettings.NAME);
    }
}
