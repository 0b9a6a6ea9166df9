package com.zenrivio.cleaner.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The last-use time of each package.
 */
class AppUsageStore {
    private final SharedPreferences prefs;

    AppUsageStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("app_usage", Context.MODE_PRIVATE);
    }

    /** The stored usage of the listed packages; those never seen are left out. */
    List<AppUsageInfo> loadUsage(List<String> packages) {
        List<AppUsageInfo> list = new ArrayList<AppUsageInfo>();
        for (String pkg : packages) {
            if (prefs.contains(pkg)) {
                AppUsageInfo info = new AppUsageInfo();
                info.packageName = pkg;
                info.usageTime = prefs.getLong(pkg, 0L);
                list.add(info);
            }
        }
        return list;
    }

    void saveUsage(AppUsageInfo info) {
        prefs.edit().putLong(info.packageName, info.usageTime).apply();
    }

    void removeUsage(String pkg) {
        prefs.edit().remove(pkg).apply();
    }
}
