package com.zenrivio.data.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenrivio.license.FeatureChecker;
import com.zenrivio.resources.ResourceIds;

import java.util.Calendar;
import java.util.Locale;

/**
 * Helpers of the data usage monitor.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** The package's uid, or -1 when it is not installed. */
    public static int getUid(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return -1;
        }
    }

    public static boolean hasPermission(Context context, String permission, String packageName) {
        return context.getPackageManager().checkPermission(permission, packageName)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Usage is tracked only while the data usage feature is licensed. */
    public static boolean isTrackingAllowed(Context context) {
        return new FeatureChecker(context, context.getString(ResourceIds.StringRes.feature_dm)).isEnabled();
    }

    /**
     * The first day of the current billing cycle, as yyyy-M-d: the last date on or before today
     * whose day is startDay, or the month's last day when the month is shorter.
     */
    public static String getCycleStart(int startDay) {
        Calendar c = Calendar.getInstance(Locale.US);
        int today = c.get(Calendar.DAY_OF_MONTH);
        if (Math.min(startDay, c.getActualMaximum(Calendar.DAY_OF_MONTH)) > today) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, -1);
        }
        c.set(Calendar.DAY_OF_MONTH, Math.min(startDay, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    /** Pads a yyyy-M-d date to yyyy-MM-dd. */
    public static String normalizeDate(String date) {
        String[] p = date.split("-");
        return String.format(Locale.US, "%s-%02d-%02d", p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }
}
