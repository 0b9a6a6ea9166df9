/*
 * Static helpers for registration. They detect another suite app by process-name prefix, test for
 * blank strings, and record EULA acceptance both in RegPolicyManager and in a private "eula"
 * SharedPreferences file. isRegistered reads back only the RegPolicyManager flag.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.registration.storage.RegPolicyManager;

import java.util.List;

final class RegistrationUtils {

    public static boolean hasOtherSuiteInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        boolean otherAppInstalled = false;

        List<ApplicationInfo> apps = pm.getInstalledApplications(0);

        // The app's own process name is skipped before the prefix test, so it is never counted
        // even if it carries the prefix. The first other match returns true.
        for (ApplicationInfo app : apps) {
            if (app.processName.equalsIgnoreCase(packageName)) {
                otherAppInstalled = false;
                Log2.debug(TAG, "Same pkg ignore");
            } else if (app.processName.startsWith("com.quavevex.suite")) {
                otherAppInstalled = true;
                break;
            }
        }

        return otherAppInstalled;
    }

    public static boolean isBlank(String str) {
        // Whitespace-only text counts as blank: " " and null both return true.
        return (str == null || str.trim().length() == 0);
    }

    public static void acceptEula(Context context) {
        RegPolicyManager.getInstance(context).setEulaAccepted(true);
        saveEulaAccepted(context);
    }

    /**
     * Registration here means only that the EULA was accepted.
     */
    public static boolean isRegistered(Context context) {
        return RegPolicyManager.getInstance(context).isEulaAccepted();
    }

    private static void saveEulaAccepted(Context context) {
        // commit writes synchronously, and its success result is not checked.
        context.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
    }

    private static final String TAG = "RegUtils";
}
