package com.zenrivio.debug;

import android.content.Context;

/**
 * Tells whether a privileged debug call may run: only in a debuggable app, or with a debuggable
 * and trusted plugin package installed (see {@link DebugSettings}).
 */
final class PrivilegeChecker {
    private PrivilegeChecker() {
    }

    static boolean isCallAllowed(Context context) {
        return DebugSettings.getDebugFlag(context, "debuglog_enabled", false);
    }
}
