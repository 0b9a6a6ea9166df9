package com.zenrivio.android.diagnostics;

/**
 * Short names for the logging calls of {@link Log2}.
 */
public final class Tracer {
    private Tracer() {
    }

    public static boolean isLoggable(String tag, int level) {
        return Log2.isLoggable(tag, level);
    }

    public static void d(String tag, String msg) {
        Log2.debug(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log2.debug(tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        Log2.debug(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log2.debug(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log2.info(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log2.warn(tag, msg, tr);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log2.warn(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log2.error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log2.error(tag, msg, tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log2.error(tag, msg, tr);
    }
}
