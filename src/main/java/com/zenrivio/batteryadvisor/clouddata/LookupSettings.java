/*
 * Preference settings for the ba.cloud.lookup storage, whose upgrade step discards the stored addr
 * and key.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.PreferenceSettings;

public final class LookupSettings extends PreferenceSettings {

    public LookupSettings(Context context) {
        super(context, "ba.cloud.lookup");
    }

    @Override
    public void upgrade(int oldVersion, int newVersion) {
        // Removing both before super.upgrade makes later reads of these keys fall back to the
        // caller's default.
        EditableStorage.Editor editor = this.getEditor();
        // server address
        editor.remove("addr");
        // API key
        editor.remove("key");
        editor.commit();
        super.upgrade(oldVersion, newVersion);
    }
}
