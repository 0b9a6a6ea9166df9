package com.zenrivio.collect;

import android.content.Context;

import com.zenrivio.android.settings.PreferenceSettings;

/**
 * The battery usage collected for the cloud report ("ba.usage"): the device's measured drain
 * rate, in percent per hour.
 */
public class UsageStore extends PreferenceSettings {
    public UsageStore(Context context) {
        super(context, "ba.usage");
    }
}
