/*
 * Wraps Log2 so that every message goes under the tag "SiteAdvisor", prefixed by a stack-frame tag
 * and the current thread name in quotes. Each method returns 0.
 */
package com.zenrivio.android.browser;

import com.zenrivio.android.diagnostics.Log2;

public class SiteAdvisorLog {
    public static int logDebug(String message) {
        Log2.debug("SiteAdvisor", callerTag() + message);
        return 0;
    }
    public static int logWarning(String message, Throwable e) {
        Log2.error("SiteAdvisor", callerTag() + message, e);
        return 0;
    }

    /**
     * Walks the current stack from the top and uses the first frame whose class is under
     * "com.zenrivio.android." and does not end in ".Log". The frame's text is followed by ": ",
     * and "" is used if none matches, giving for example "<frame>: 'main': ".
     */
    private static String callerTag() {
        final String tag1;
        final StackTraceElement[] elements =
                Thread.currentThread().getStackTrace();

        if (null != elements) {
            String caller = null;

            for (int idx = 0; idx < elements.length; idx++) {
                final String className = elements[idx].getClassName();

                if (className.startsWith("com.zenrivio.android.") &&
                        !className.endsWith(".Log")) {
                    caller = elements[idx] + ": ";
                    break;
                }
            }

            tag1 = null != caller ? caller : "";
        } else {
            tag1 = "";
        }

        //tag1 is added to track the calling frame.

        return tag1 + "'" + Thread.currentThread().getName() + "'" + ": ";

    }
    /**
     * Logs at Log2.error level without a throwable.
     */
    public static int logWarningMessage(String message) {
        Log2.error("SiteAdvisor", callerTag() + message);
        return 0;
    }

    /**
     * Writes through Log2.warn, with the throwable attached.
     */
    public static int logError(String message, Throwable e) {
        Log2.warn("SiteAdvisor", callerTag() + message, e);
        return 0;
    }

    public static int logInfo(String message) {
        Log2.info("SiteAdvisor", callerTag() + message);
        return 0;
    }

    public static int logVerbose(String message) {
        Log2.verbose("SiteAdvisor", callerTag() + message);
        return 0;
    }
}
