package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

/**
 * The client's identity for the cloud servers, and the network checks before talking to them.
 */
final class NetworkUtils {

    static synchronized String getUuid(Context context) {
        SharedPreferences p = context.getApplicationContext().getSharedPreferences("cloudscan_settings", Context.MODE_PRIVATE);
        String id = p.getString("uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString("uuid", id).commit();
        }
        return id;
    }

    static String getClientName(Context context) {
        return context.getPackageName();
    }

    static String getClientVersion(Context context) {
        try {
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return (v == null) ? "" : v;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static NetworkInfo active(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm == null) ? null : cm.getActiveNetworkInfo();
    }

    static boolean isNetworkConnected(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isConnected();
    }

    static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * Connected on Wi-Fi when the reports are for Wi-Fi only.
     */
    static boolean isStrictNetworkAvailable(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isConnected()
                && (!SettingsProvider.getSettings(context).isWifiOnly(true)
                        || info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
