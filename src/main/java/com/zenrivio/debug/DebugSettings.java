package com.zenrivio.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zenrivio.android.attributes.AttributesManagerDelegate;
import com.zenrivio.android.security.SignatureVerifier;

/**
 * Debug settings
 */
public final class DebugSettings {
    /**
     * Tells if the model application package is debuggable (i.e. the flag
     * 'android:debuggable="true"' is set), or a debuggable and trusted
     * plugin package is installed.
     * 
     * @param context the context
     * @return whether the app is debuggable
     */
    private static boolean isDebuggable(Context context) {
        // The app's own flag is checked first; the plugin is looked up only when the app itself is
        // not debuggable.
        boolean isDebuggable = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Is this a trusted plugin. Do signature verification on the plugin here
        if (!isDebuggable) {
            try {
                // do signature verification on the plugin installed in the
                // device
                String packageWithPlugin = context.getPackageName() + ".plugin";

                // Both the plugin's debuggable flag and its signature check must pass.
                isDebuggable = (((context
                        .getPackageManager()
                        .getPackageInfo(packageWithPlugin, 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                        && SignatureVerifier.verifyPackageSignature(
                                context, packageWithPlugin));
            } catch (Exception e) {
                // A missing plugin or any failure in the lookup counts as not debuggable.
                isDebuggable = false;
            }
        }

        return isDebuggable;
    }

    /**
     * Gets a boolean debug flag.
     * 
     * @param context the context
     * @param flagName the name of the flag
     * @param defaultValue the default value
     * @return the flag value
     */
    public static boolean getDebugFlag(Context context, String flagName,
            boolean defaultValue) {
        boolean ret;

        // For "debuglog_enabled", defaultValue and stored attributes are ignored; other flags come
        // from the "global.debug" attributes.
        if ("debuglog_enabled".equals(flagName)) {
            ret = isDebuggable(context);
        } else {
            ret = new AttributesManagerDelegate(context)
                    .getAttributes("global.debug")
                    .getBoolean(flagName, defaultValue);
        }

        return ret;
    }
}
