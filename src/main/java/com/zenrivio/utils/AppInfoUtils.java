/*
 * Looks up an app's icon, logo or display label through the PackageManager without letting an
 * exception escape. The drawable getters fall back to the default activity icon when the lookup
 * throws or runs out of memory. They return null when there is no PackageManager or when the
 * fallback itself fails. The label getter falls back to the package name.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class AppInfoUtils {

    public static Drawable getAppIcon(Context ctx, String packageName) {
        Drawable icon = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            if (pm != null){
                try {
                    pm = ctx.getPackageManager();
                    icon = pm.getApplicationIcon(packageName);
                } catch (Exception | OutOfMemoryError e) {
                    icon = pm.getDefaultActivityIcon();
                }
            }
        } catch (Exception e) {
        }
        return icon;
    }

    /**
     * Loads the icon from an already resolved ResolveInfo instead of looking up the package name,
     * with the same fallbacks as getAppIcon.
     */
    public static Drawable getAppIconFromInfo(Context ctx, String packageName, ResolveInfo appInfo) {
        Drawable icon = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            if (pm != null){
                try {
                    icon = appInfo.loadIcon(pm);
                } catch (Exception | OutOfMemoryError e) {
                    icon = pm.getDefaultActivityIcon();
                }
            }
        } catch (Exception e) {
        }
        return icon;
    }

    public static Drawable getAppLogo(Context ctx, String packageName) {
        Drawable icon = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            if (pm != null){
                try {
                    pm = ctx.getPackageManager();
                    // getApplicationLogo returns null without throwing when the app declares no
                    // logo, so the result can be null even when a PackageManager is available.
                    icon = pm.getApplicationLogo(packageName);
                } catch (Exception | OutOfMemoryError e) {
                    icon = pm.getDefaultActivityIcon();
                }
            }
        } catch (Exception e) {
        }
        return icon;
    }

    public static String getAppLabel(Context ctx, String packageName) {
        String label = packageName;
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Any failure, such as an unknown package, leaves label as the package name passed in.
            label = pm.getApplicationLabel(info).toString();
        } catch (Exception ignore) {
        }
        return label;
    }
}
