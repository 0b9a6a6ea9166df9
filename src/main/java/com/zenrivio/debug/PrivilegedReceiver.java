/*
 * Handles debug broadcasts: onReceive optionally switches StrictMode on the calling thread, then
 * hands every intent to a DebugActionTask on TaskExecutor. The task checks PrivilegeChecker, syncs
 * the logger and EventTracker with the "debuglog_enabled" flag from DebugSettings, then runs each
 * action whose boolean extra is true: event flush, GC, heap dump and leak dump, in that order.
 * Both steps call PrivilegeChecker, so an unprivileged sender gets neither the StrictMode change
 * nor any action.
 */
package com.zenrivio.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.os.StrictMode.VmPolicy;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.EventTracker;
import com.zenrivio.android.diagnostics.LeakTracer;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Receives System-level debug events.
 */
public class PrivilegedReceiver extends BroadcastReceiver {
    /**
     * Pretty print an intent: action and its extras.
     * 
     * @param intent an Intent
     * @return a string that describes the intent briefly
     */
    private static final String describeIntent(Intent intent) {
        // The intent's own toString comes first; StringBuilder appends "null" for a null
        // reference, so a null intent yields "null" rather than throwing.
        StringBuilder sb = new StringBuilder();
        sb.append(intent);

        if (intent != null) {
            Bundle extra = intent.getExtras();

            // A missing or empty extras bundle adds nothing, so such an intent prints as the bare
            // intent text.
            if (extra != null && !extra.isEmpty()) {
                sb.append("(extra = ").append(extra).append(')');
            }
        }

        return sb.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs on the thread delivering the broadcast, not in the background task, so the
        // thread policy lands on that thread; a sender that is not allowed skips it silently.
        if (intent.hasExtra("mfe.debug.strictmode")
                && PrivilegeChecker.isCallAllowed(context)) {
        	boolean enable = intent.getBooleanExtra("mfe.debug.strictmode", false);
        	
            // Both start as LAX, so sending the extra as false clears any detection an earlier
            // true set.
            ThreadPolicy threadPolicy = StrictMode.ThreadPolicy.LAX;
            VmPolicy vmPolicy  = StrictMode.VmPolicy.LAX;
            if(enable) {
	            ThreadPolicy.Builder tpb = new ThreadPolicy.Builder();
	            // Network use on this thread is both logged and shown as a dialog; the VM policy
	            // only logs, but for every check it knows.
	            tpb.detectNetwork().penaltyLog().penaltyDialog();
	            
	            VmPolicy.Builder vmpb = new VmPolicy.Builder();
	            vmpb.detectAll().penaltyLog();
	            
	            threadPolicy = tpb.build();
	            vmPolicy = vmpb.build();
            }
            
            StrictMode.setThreadPolicy(threadPolicy);
            StrictMode.setVmPolicy(vmPolicy);
        }
        
        // Every intent is queued, including unprivileged ones; rejection and logging happen inside
        // the task.
        TaskExecutor.execute(new DebugActionTask(context, intent));
    }

    /**
     * Privileged Debug Action Task
     */
    private final static class DebugActionTask implements Runnable {
        /**
         * The application context
         */
        private final Context context;

        /**
         * Intent received
         */
        private final Intent intent;

        /**
         * Initialize the task.
         * 
         * @param context the context
         * @param intent intent received
         */
        public DebugActionTask(Context context, Intent intent) {
            // The application context is kept because the task outlives this onReceive call.
            this.context = context.getApplicationContext();
            this.intent = intent;
        }

        @Override
        public void run() {
            if (Log2.isLoggable("PrivilegedReceiver", Log.DEBUG)) {
                Log2.debug("PrivilegedReceiver", "Received: "
                        + describeIntent(intent));
            }

            // Rejected calls are logged at WARN and stop here, before the logger, event recording
            // or any dump is touched.
            if (!PrivilegeChecker.isCallAllowed(context)) {
                if (Log2.isLoggable("PrivilegedReceiver", Log.WARN)) {
                    Log2.warn("PrivilegedReceiver", "Illegal call: "
                            + describeIntent(intent));
                }

                return;
            }

            // Set the logging level
            boolean enabled = DebugSettings.getDebugFlag(context,
                    "debuglog_enabled", false);
            // The debug flag comes from DebugSettings, not from the intent, so a plain privileged
            // broadcast still turns logging and event recording on or off. With no logger
            // installed, only event recording is updated.
            Logger logger = Log2.getLogger();

            if (logger != null) {
                logger.setEnabled(enabled);
                Log2.debug("PrivilegedReceiver", "Set debug flag.");
            }

            // Set the event recording status
            EventTracker.setRecording(context, enabled);

            // Dump the events
            if (intent.getBooleanExtra("mfe.debug.event", false)) {
                // Each action is keyed by its own extra and they are independent, so one intent
                // can ask for any mix of them.
                EventTracker.flush();
                Log2.debug("PrivilegedReceiver", "Dumped events.");
            }

            // Collect the garbage
            if (intent.getBooleanExtra("mfe.debug.gc", false)) {
                System.gc();
                Log2.debug("PrivilegedReceiver", "GC.");
            }

            // Hprof dump
            if (intent.getBooleanExtra("mfe.debug.hprof", false)) {
                // The dump path is <external storage>/<package name>/dump.hprof; mkdirs creates
                // the package folder first and its result is ignored, and every dump uses the same
                // file name.
                File sdcard = Environment.getExternalStorageDirectory();
                StringBuilder sb = new StringBuilder();

                sb.append(sdcard);
                sb.append(File.separatorChar);
                sb.append(context.getPackageName());

                new File(sb.toString()).mkdirs();
                sb.append(File.separatorChar);
                sb.append("dump.hprof");

                try {
                    Debug.dumpHprofData(sb.toString());
                    Log2.debug("PrivilegedReceiver", "Dumped Hprof data.");
                } catch (IOException e) {
                    // Only IOException is caught and logged; any other exception from the dump is
                    // not handled here.
                    Log2.warn("PrivilegedReceiver", "dumpHprofData()", e);
                }
            }

            // Dump leaks
            if (intent.getBooleanExtra("mfe.debug.leak", false)) {
                LeakTracer.dump();
                Log2.debug("PrivilegedReceiver", "Dumped leaks.");
            }
        }
    }
}
