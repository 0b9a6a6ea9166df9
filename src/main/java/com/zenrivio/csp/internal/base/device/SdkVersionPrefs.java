/*
 * Keeps the saved SDK version code and the device id in SharedPreferences, each in a private
 * preferences file named after its own key, with the same key used inside. `DatabaseSetup`
 * compares the saved code with the current one to decide whether a database upgrade runs, and
 * saves the new code after it.
 */
package com.zenrivio.csp.internal.base.device;

import android.content.Context;

import com.zenrivio.csp.internal.constants.PreferenceKeyType;

public class SdkVersionPrefs {

    public static int getSdkVersion(Context context) {
        // Returns 0 when nothing was saved, so on a first run any positive current code counts as
        // an upgrade.
        return context.getSharedPreferences
                (PreferenceKeyType.KEY_SDK_VERSION.toString(),
                        Context.MODE_PRIVATE)
                .getInt(PreferenceKeyType.KEY_SDK_VERSION.toString(), 0);
    }

    public static void setSdkVersion(Context context, int version) {
        context.getSharedPreferences
                (PreferenceKeyType.KEY_SDK_VERSION.toString(),
                        Context.MODE_PRIVATE)
                .edit()
                .putInt(PreferenceKeyType.KEY_SDK_VERSION.toString(), version).commit();
    }

    public static void setDeviceId(Context context, String deviceId) {
        context.getSharedPreferences
                (PreferenceKeyType.KEY_DEVICE_ID.toString(),
                        Context.MODE_PRIVATE)
                .edit()
                .putString(PreferenceKeyType.KEY_DEVICE_ID.toString(), deviceId).commit();
    }

    /**
     * Compares the saved SDK version with {@code getVersionCode()}
     *
     * @return <code> true</code> if the saved SDK version is lower than the current version code.
     */
    public static boolean isSdkUpgradeNeeded(Context context) {
        // For example, saved 1233 and current 1234 gives true; equal codes, or a current code of
        // -1 from a bad version name, give false.
        if (getSdkVersion(context) < (DatabaseSetup.getVersionCode(context))) {
            return true;
        }
        return false;
    }

    public static String getDeviceId(Context context) {
        // Returns an empty string when no device id was ever stored.
        return context.getSharedPreferences
                (PreferenceKeyType.KEY_DEVICE_ID.toString(),
                        Context.MODE_PRIVATE)
                .getString(PreferenceKeyType.KEY_DEVICE_ID.toString(), "");
    }
}
