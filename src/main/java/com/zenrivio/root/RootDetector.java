/*
 * Runs the root check in the background, at most one run at a time, and shows the root
 * notification when root is found. Runs are skipped while a persisted cancel flag is set. The flag
 * lives in the root_detector preferences and is written by setRootCanceled, which RootNotification
 * calls.
 */
package com.zenrivio.root;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;

public class RootDetector {

    private static RootDetector instance = null;
    private String logTag = "RootDetector";
    private Context appContext = null;

    /**
     * Set under the instance lock before scheduling and cleared by the background task when it
     * ends, so overlapping detectRoot calls return early.
     */
    private boolean detecting = false;
    private SharedPreferences prefs = null;
    /**
     * Guards the shared prefs field between the read and write methods.
     */
    private static final Object lock = new Object();

    private RootDetector(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized RootDetector getInstance(Context context) {
        if(instance == null) {
            instance = new RootDetector(context);
        }
        return instance;
    }

    private boolean isRootCanceled() {
        synchronized (lock) {
            prefs = appContext.getSharedPreferences("root_detector", Context.MODE_PRIVATE);
            
            boolean cancel = prefs.getBoolean("root_is_canceled", false);
            
            return cancel;
        }
    }

    public synchronized void detectRoot() {
        if(detecting || isRootCanceled()) {
            Log2.debug(logTag, "detectRoot isDetecting ?" + detecting);
            return;
        }
        
        detecting = true;
        TaskExecutor.getBackgroundExecutor().execute(new Runnable() {

            @Override
            public void run() {

                RootChecker checker = new RootChecker(appContext);
                boolean is_rooted = checker.isDeviceRooted();
                if (is_rooted) {
                	RootNotification.show(appContext);
                }
                detecting = false;
            }
        });
    }

    public void setRootCanceled(boolean isCanceled) {
        synchronized (lock) {
            prefs = appContext.getSharedPreferences("root_detector", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("root_is_canceled", isCanceled);

            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so the next isRootCanceled already sees the new value.
            editor.apply();
        }
    }

}
