package com.zenrivio.android.gti.storage;

import android.content.Context;

import com.zenrivio.android.settings.PreferenceSettings;

/**
 * The web reputation settings ("gti.storage"), registered with the storage module by the
 * application's ServiceRegistry.
 */
public class GtiStorage extends PreferenceSettings {
    public GtiStorage(Context context) {
        super(context, "gti.storage");
    }
}
