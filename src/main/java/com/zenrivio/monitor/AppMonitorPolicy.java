package com.zenrivio.monitor;

import android.content.Context;
import android.os.Build;

/**
 * How the app can tell which app is in front on this device: from the running tasks (before
 * Android 5.0), from the running processes (5.0), or from its accessibility service (later, while
 * that service is on).
 */
public final class AppMonitorPolicy {
    public enum MonitorPolicy {
        POLICY_GET_RUNNING_TASKS,
        POLICY_GET_RUNNING_PROCESSES,
        POLICY_ACCESSIBILITY_SERVICE,
        POLICY_UNAVAILABLE
    }

    private static AppMonitorPolicy instance;
    private final Context context;

    private AppMonitorPolicy(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppMonitorPolicy getInstance(Context context) {
        if (instance == null) {
            instance = new AppMonitorPolicy(context);
        }
        return instance;
    }

    /** From Android 5.1 on, the running processes list only the app's own, and process states cannot be read. */
    public static boolean isProcessStateRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /** Whether the foreground app can be known only through the accessibility service. */
    public boolean isAccessibilityRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public boolean supportsAccessibility() {
        return true;
    }

    public MonitorPolicy getMonitorPolicy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return MonitorPolicy.POLICY_GET_RUNNING_TASKS;
        }
        if (!isAccessibilityRequired()) {
            return MonitorPolicy.POLICY_GET_RUNNING_PROCESSES;
        }
        return MMSAccessibilityManager.getInstance(context).isEnabled()
                ? MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE : MonitorPolicy.POLICY_UNAVAILABLE;
    }
}
