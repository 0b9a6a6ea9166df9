package com.zenrivio.process;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class RunningAppProcesses {
    private RunningAppProcesses() {
    }

    /** The running processes, or null when the system gives none. */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am == null ? null : am.getRunningAppProcesses();
    }
}
