/*
 * Holds a process-wide queue of Wi-Fi popup requests waiting to be shown and a second queue of
 * popups already started. enqueue accepts a request only while the device is still on that SSID.
 * It then starts queued popups directly when none are out, or sends each started popup a "finish
 * activity" intent instead. A popup closed that way calls launchPending from its onDestroy, which
 * starts whatever is pending. Both drain loops hold queueLock.
 */
package com.zenrivio.wifi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.wifi.util.WifiUtils2;

import java.util.concurrent.ConcurrentLinkedQueue;

public class WifiActivityLauncher {

    private final static String TAG = WifiActivityLauncher.class.getSimpleName();

    private static WifiActivityLauncher instance;

    /**
     * Application context of the first caller, kept for the life of the singleton.
     */
    private Context appContext;

    private ConcurrentLinkedQueue<PendingLaunch> pendingQueue = new ConcurrentLinkedQueue<PendingLaunch>();

    /**
     * Popups that were started and not yet asked to finish; only releaseLaunched empties it.
     */
    private ConcurrentLinkedQueue<PendingLaunch> launchedQueue = new ConcurrentLinkedQueue<PendingLaunch>();

    private final Object queueLock = new Object();

    private WifiActivityLauncher(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized WifiActivityLauncher getInstance(Context context) {
        if (null == instance) {
            instance = new WifiActivityLauncher(context);
        }

        return instance;
    }

    public void launchPending() {
        synchronized (queueLock) {
            while (pendingQueue.size() > 0) {
                PendingLaunch next = pendingQueue.poll();
                if (next == null) {
                    break;
                }

                if (Log2.isLoggable(TAG, Log.DEBUG) && (null != next.activityClass)) {
                    Log2.debug(TAG, "[Pair]Launch an activity: " + next.activityClass.getSimpleName()
                            + " for SSID = " + next.ssid);
                }

                Intent intent = new Intent();
                intent.setClass(appContext, next.activityClass);
                // NEW_TASK is needed because the start comes from an application context rather
                // than an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // These extras match the keys parseIntentExtras reads; the bundle carries the
                // threat type and id.
                intent.putExtra("wifi ssid", next.ssid);
                intent.putExtra("wifi bssid", next.bssid);
                intent.putExtra("threat_priority", next.threatPriority);

                Bundle bundle = next.getExtras();
                if (null != bundle) {
                    intent.putExtra("extra_info", bundle);
                }
                appContext.startActivity(intent);

                // Tracked so that the next enqueue can ask this popup to finish.
                launchedQueue.add(next);
            }
        }
    }

    /** enqueue a pending intent. */
    public void enqueue(PendingLaunch next) {
        if (null != next) {
            // A request for a network the device has left is dropped, but the launch or release
            // below still runs.
            if (WifiUtils2.isConnectedTo(appContext, next.ssid)) {
                pendingQueue.add(next);
            }
        }

        if (0 == launchedQueue.size()) {
            // call the queued pending.
            launchPending();
        } else {
            // call finish for all existing launched.
            releaseLaunched();
        }
    }

    public void releaseLaunched() {
        synchronized (queueLock) {
            while (launchedQueue.size() > 0) {
                PendingLaunch previous = launchedQueue.poll();

                // Whether it reaches the running popup or a new instance, parseIntentExtras sees
                // the flag and that popup finishes.
                Intent intent = new Intent();
                intent.setClass(appContext, previous.activityClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("wifi ssid", previous.ssid);
                intent.putExtra("wifi bssid", previous.bssid);
                intent.putExtra("threat_priority", previous.threatPriority);

                // asks the previously launched activity to finish
                intent.putExtra("finish activity", true);
                appContext.startActivity(intent);

                if (Log2.isLoggable(TAG, Log.DEBUG) && (null != previous.activityClass)) {
                    Log2.debug(TAG, "[Pair]Release an activity: " + previous.activityClass.getSimpleName()
                            + " for SSID = " + previous.ssid);
                }
            }
        }
    }

    public static class PendingLaunch {

        public int threatPriority;

        public String ssid;

        public String bssid;

        // the popup activity to start
        public Class<?> activityClass;

        // extras passed to the activity
        private Bundle extras;

        public PendingLaunch(int threatPriority, String ssid, String bssid, Class<?> activityClass) {
            this.threatPriority = threatPriority;
            this.ssid = ssid;
            this.bssid = bssid;

            this.activityClass = activityClass;
            // Extras start empty; callers fill them through getExtras before enqueueing.
            extras = new Bundle();
        }

        public Bundle getExtras() {
            return extras;
        }
    }
}
