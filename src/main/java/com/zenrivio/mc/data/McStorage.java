package com.zenrivio.mc.data;

import android.content.Context;

import com.zenrivio.android.settings.PreferenceSettings;

/**
 * The memory cleaner's settings ("mc.cfg"): the time of the last clean and the number of
 * background apps from which memory counts as worth cleaning.
 */
public class McStorage extends PreferenceSettings {
    public McStorage(Context context) {
        super(context, "mc.cfg");
    }

    public static void setLastCleanTime(Context context, long time) {
        new McStorage(context).getEditor().putLong("last_mem_clean", time).commit();
    }

    public static long getLastCleanTime(Context context) {
        return new McStorage(context).getLong3("last_mem_clean", 0L);
    }

    public static int getProcessThreshold(Context context) {
        return new McStorage(context).getInt2("process_threshold", 10);
    }
}
