/*
 * Gathers device and app details through one instance that is created eagerly: locale, screen
 * size, user agent, app name and version. Locale, screen size and app label are computed on first
 * request and then cached in fields for the life of the process, so later changes to them are not
 * seen. Package name, user agent and version are read fresh on every call. Methods that take a
 * Context call into it directly, so they need a non-null one.
 */
package com.elmetor.analytics.plugin.csp.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

public class DeviceInfo {

    private static DeviceInfo instance = new DeviceInfo();
    private String locale;
    private String screenSize;
    private String appLabel;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    public String getPackageName(Context context) {
        return context.getPackageName();
    }

    public String getLocale() {
        // Language and country are joined with a hyphen, so en and US give en-US; when the country
        // is empty, only en is kept.
        if (locale == null) {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            if (country.length() > 0) {
                language += "-" + country;
            }
            locale = language;
        }
        return locale;
    }

    public String getScreenSize(Context context) {
        if (screenSize == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int heightPixels = metrics.heightPixels;
            int widthPixels = metrics.widthPixels;
            StringBuilder builder = new StringBuilder();
            // Height comes first, so a display 1080 wide and 1920 tall gives 1920x1080.
            builder.append(heightPixels).append("x").append(widthPixels);
            screenSize = builder.toString();
        }
        return screenSize;
    }

    public String getUserAgent() {
        // Reads the http.agent system property, which is null when that property is unset.
        return System.getProperty("http.agent");
    }

    public String getAppName(Context context) {
        if (appLabel == null) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(
                        getPackageName(context), 0);
            } catch (final PackageManager.NameNotFoundException e) {
            }
            // If the package lookup throws, appLabel stays null, so this call returns null and the
            // next call tries the lookup again.
            if (null != applicationInfo) {
                appLabel = packageManager.getApplicationLabel(applicationInfo)
                        .toString();
            }
        }
        return appLabel;
    }

    public String getAppVersion(Context context) {
        // Starts empty so that a failed package lookup returns an empty string instead of null.
        String version = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            version = packageManager.getPackageInfo(context.getPackageName(),
                    0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        return version;
    }
}
