package com.zenrivio.ap.data;

import android.content.Context;

/**
 * The app privacy part's own flags (preferences "ap_settings").
 */
public class ApSettings {

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences("ap_settings", Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
