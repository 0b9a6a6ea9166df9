/*
 * PreferenceSettings store named "oobe.cfg", read by OobeSettings and exposed by OOBEStorageAgent.
 */
package com.zenrivio.oobe.storage;

import android.content.Context;

import com.zenrivio.android.settings.PreferenceSettings;

final class OobeConfig extends PreferenceSettings {
    public OobeConfig(Context ctx) {
        super(ctx, "oobe.cfg");
    }
}
