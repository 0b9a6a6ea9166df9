package com.zenrivio.sc.storage;

import android.content.Context;

import com.zenrivio.android.settings.PreferenceSettings;

/**
 * The storage cleaner's settings ("sc.cfg").
 */
public class ScStorage extends PreferenceSettings {
    public ScStorage(Context context) {
        super(context, "sc.cfg");
    }
}
