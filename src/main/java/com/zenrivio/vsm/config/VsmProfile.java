package com.zenrivio.vsm.config;

import android.content.Context;

import com.zenrivio.vsm.storage.PrefStorage;

/**
 * The scan profile offered on the first launch when profiles are enabled ("enable_vsm_profile"):
 * init marks the profile choice to be asked once, clear forgets it.
 */
public class VsmProfile {
    public static void init(Context context) {
        PrefStorage.setString(context, "enable_init_vsm_profile_dialog", Boolean.toString(true));
    }

    public static void clear(Context context) {
        PrefStorage.setString(context, "enable_init_vsm_profile_dialog", Boolean.toString(false));
    }
}
