package com.zenrivio.android.urldetection.browser2;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.browser.BrowserUtils;
import com.zenrivio.android.browser.ChromeTabTracker;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.urldetection.browser.BaseBrowser;
import com.zenrivio.android.urldetection.detector.DetectorObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Chrome history detector. It can also poll the foreground task every 2 s, and while Chrome stays
 * on top it asks ChromeTabTracker whether the current URL must be reopened.
 */
public class ChromeHistoryURLDetector extends HistoryURLDetector {

    private static final String TAG = "ChromeHistoryURLDetector";
    /**
     * Created with the looper of the constructing thread, so that thread needs a Looper. The
     * polling runnable runs there.
     */
    private Handler handler = new Handler();
    private BroadcastReceiver screenOffReceiver = null;

    public ChromeHistoryURLDetector(Context context, BaseBrowser browser){
        super(context, browser);
        // Starts the check time at construction, so history written earlier is never reported. The
        // base class starts at 0.
        resetLastCheckTime();
    }

    private void startPolling() {
        // The first check runs 2000 ms after polling starts. The screen-off receiver is registered
        // alongside it.
        handler.postDelayed(topActivityChecker, 2000);
        registerScreenOffReceiver();
    }

    private void stopPolling() {
        handler.removeCallbacks(topActivityChecker);
        // Clearing the tracker flag also stops topActivityChecker from rescheduling itself.
        ChromeTabTracker.setEnabled(false);
        unregisterScreenOffReceiver();
    }

    private void registerScreenOffReceiver() {
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stops tracking when the screen turns off, if tracking is active.
                if (ChromeTabTracker.isEnabled()) {
                    stopPolling();
                }
            }
        };
        context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    private void unregisterScreenOffReceiver() {
        if(screenOffReceiver != null) {
            try {
                context.unregisterReceiver(screenOffReceiver);
            } catch (Exception ex) {
                Log2.debug(TAG, "Caught exception unregistering broadcast receiver.", ex);
            }
            screenOffReceiver = null;
        }
    }

    private void checkTopActivity() {
        // check if chrome is the top activity; if so, record the importance of its sandboxed processes
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = null;
        // getRunningTasks(1) returns at most the top task. An empty list throws here, and
        // topActivityChecker catches it.
        ActivityManager.RunningTaskInfo topTaskInfo = am.getRunningTasks(1).get(0);
        ComponentName cn = topTaskInfo.topActivity;
        pids = am.getRunningAppProcesses();

        // Substring match on the top activity's package.
        if (cn.getPackageName().contains(browser.getPackageName())) {
            HashMap<String, Integer> map = new HashMap<>();
            for (int i = 0; i < pids.size(); i++) {
                // Records importance for Chrome's sandboxed renderer processes, keyed by process
                // name.
                if (pids.get(i).processName.contains("com.android.chrome:sandboxed_process")) {
                    map.put(pids.get(i).processName, pids.get(i).importance);
                }
            }
            ChromeTabTracker.updateProcessStates(map);
            // When the tracker asks for a report, the current URL is sent back to the browser as
            // an ACTION_VIEW intent. Tracking then resets and polling stops whether or not the
            // send succeeded.
            if (ChromeTabTracker.shouldReport()) {
                String url = ChromeTabTracker.getCurrentUrl();
                if (url != null) {
                    Intent noti = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        BrowserUtils.startBrowserIntent(context, noti, browser);
                    } catch (Exception ex) {
                        Log2.debug(TAG, "Unable to send intent to browser in onDetected", ex);
                    }
                }
                ChromeTabTracker.markAwaitingInit();
                ChromeTabTracker.resetState(true);
                stopPolling();
            }
        } else {
            // Chrome is no longer in front, so tracking waits for the next start.
            ChromeTabTracker.markAwaitingInit();
            stopPolling();
        }
    }

    @Override
    public void notifyNewHistory() {
        TaskExecutor.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (ChromeTabTracker.isEnabled()) {
                    startPolling();
                    ChromeTabTracker.setEnabled(true);
                }
                // Only the newest rows sharing one date are returned (see parseCursor). A row is
                // reported when it has a URL, is newer than the last check and has at least one
                // visit.
                Cursor cursor = queryRecentHistory();
                if (cursor != null) {
                    ArrayList<HistoryEntry> entries = parseCursor(cursor, true);
                    if (entries != null) {
                        boolean posted = false;
                        HistoryEntry lastEntry = null;
                        final int size = entries.size();
                        for (int i = 0; i < size; ++i) {
                            final HistoryEntry entry = entries.get(i);
                            lastEntry = entry;
                            if (entry.url != null && entry.url.length() > 0
                                    && entry.lastVisited > lastCheckTime.get() && entry.visitCount > 0) {
                                // Each URL goes to the observer on its own executor task, under
                                // lock, so reset() cannot clear the observer mid-call.
                                TaskExecutor.getBackgroundExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            synchronized (lock) {
                                                if (observer != null) {
                                                    observer.onUrlDetected(entry.url, browser, DetectorObserver.UserMode.Unknown);
                                                }
                                            }

                                            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                                                Log2.debug(TAG, "11 History observer for: " + browser.getPackageName() +
                                                        " processing url: " + entry.url);
                                            }
                                        } catch (Exception ex) {
                                            Log2.debug(TAG, "History observer error in thread pool.", ex);
                                        }
                                    }
                                });
                                posted = true;
                            }
                        }

                        // All collected entries share one date, so the check time moves to that
                        // date. It is capped at now, so a future-dated row cannot block later
                        // visits. Example: entries at 5000 with now at 4000 set lastCheckTime to
                        // 4000.
                        if (posted && lastEntry != null) {
                            final long now = System.currentTimeMillis();
                            if (lastEntry.lastVisited <= now) {
                                lastCheckTime.set(lastEntry.lastVisited);
                            } else {
                                lastCheckTime.set(now);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs every 2000 ms, and only while the tracker is enabled. A failed check is logged and the
     * loop continues.
     */
    private Runnable topActivityChecker = new Runnable() {
        @Override
        public void run() {
            if (ChromeTabTracker.isEnabled()) {
                try {
                    checkTopActivity();
                } catch (Exception ex) {
                    Log2.debug(TAG, "Exception while checking skipped block page tabs", ex);
                }
                handler.postDelayed(this, 2000);
            }
        }
    };
}
