/*
 * Preference store named ba.drainrate.lookup, the same storage where DrainRateTask records a
 * successful lookup; upgrading removes the addr and key entries, commits, then runs the base
 * upgrade.
 */
package com.zenrivio.batteryadvisor.clouddata.drainrate;

import android.content.Context;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.PreferenceSettings;

public final class DrainRateLookup extends PreferenceSettings {

    public DrainRateLookup(Context context) {
        super(context, "ba.drainrate.lookup");
    }

    @Override
    public void upgrade(int oldVersion, int newVersion) {
        EditableStorage.Editor ed = getEditor();
        ed.remove("addr");
        ed.remove("key");
        ed.commit();
        super.upgrade(oldVersion, newVersion);
    }
}
