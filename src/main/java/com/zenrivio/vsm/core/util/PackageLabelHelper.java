package com.zenrivio.vsm.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Names and versions of installed packages; an unknown package gives null.
 */
public class PackageLabelHelper {

    public static ApplicationInfo getAppInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The app's label, or null.
     */
    public static String getAppLabel(Context context, String packageName) {
        ApplicationInfo info = getAppInfo(context, packageName);
        return (info == null) ? null : info.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app's label, or the package name when it has none.
     */
    public static String getAppName(Context context, String packageName) {
        String label = getAppLabel(context, packageName);
        return (label == null) ? packageName : label;
    }

    public static String getAppVersion(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The package of a "package:com.example" data string.
     */
    public static String parsePackageName(String dataString) {
        if (dataString == null) {
            return null;
        }
        int i = dataString.indexOf(':');
        return (i < 0) ? dataString : dataString.substring(i + 1);
    }
}
