package com.zenrivio.android.collect;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public final class UiThread {
    private static volatile Handler handler;

    private UiThread() {
    }

    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean post(Runnable task) {
        return getHandler().post(task);
    }

    public static boolean postDelayed(Runnable task, long delayMillis) {
        return getHandler().postDelayed(task, delayMillis);
    }

    public static void removeCallbacks(Runnable task) {
        getHandler().removeCallbacks(task);
    }

    /** Runs the task now when called on the UI thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (isUiThread()) {
            task.run();
        } else {
            post(task);
        }
    }
}
