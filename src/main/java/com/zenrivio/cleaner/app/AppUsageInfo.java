package com.zenrivio.cleaner.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;

/**
 * When an app was last used (or installed), with its package details and sizes.
 */
public class AppUsageInfo {
    public String packageName;
    public long usageTime;
    public PackageInfo packageInfo;
    public PackageStats packageStats;
}
