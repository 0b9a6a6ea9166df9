/*
 * Background service that watches installed browsers for url changes and hands each new url to
 * SiteAdvisorManager. Actions arriving through onStartCommand refresh the detectors or move the
 * service into or out of the foreground; a refresh attaches one shared observer to each installed
 * browser and starts it. The observer drops a url seen again within 500 ms, otherwise checks it
 * and broadcasts a browsing-session trigger. onCreate stops the service unless
 * SiteAdvisorController reports running, and the static instance is set there and cleared in
 * onDestroy, both under the class lock.
 */
package com.zenrivio.android.siteadvisor.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenrivio.android.browser.SiteAdvisorLog;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.ui.AboutActivity;
import com.zenrivio.android.urldetection.browser.BaseBrowser;
import com.zenrivio.android.urldetection.browser.BrowserRegistry;
import com.zenrivio.android.urldetection.detector.DetectorObserver;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.QuaveVexIntents;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SiteAdvisorService extends Service {

    private static SiteAdvisorService instance = null;
    private static final Object lock = new Object();

    @SuppressWarnings("unchecked")
    private static final Class[] startForegroundArgTypes = new Class[] {
        int.class, Notification.class };

    @SuppressWarnings("unchecked")
    private static final Class[] stopForegroundArgTypes = new Class[] { boolean.class };

    static SiteAdvisorService getInstance() {
        synchronized (lock) {
            return instance;
        }
    }

    /**
     * Last time each recently detected url was seen, capped at 10 entries by recordUrlTime and
     * guarded by synchronizing on the map itself.
     */
    private final Map<String, Long> recentUrlTimes = new HashMap<String, Long>(10);

    @SuppressWarnings("unchecked")
    private Method startForegroundMethod = null;
    @SuppressWarnings("unchecked")
    private Method stopForegroundMethod = null;
    /**
     * Argument arrays reused on each reflective call to startForeground and stopForeground.
     */
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];
    private Locale lastLocale = null;

    /**
     * When an insert pushes the size to 11, a linear scan finds the entry with the oldest time and
     * removes it, keeping the 10 most recently stamped urls; re-stamping a known url does not grow
     * the map.
     */
    private void recordUrlTime(String url, long millis) {
        synchronized (recentUrlTimes) {
            recentUrlTimes.put(url, millis);
            if (recentUrlTimes.size() > 10) {
                String oldUrl = null;
                for (String key : recentUrlTimes.keySet()) {
                    if (oldUrl == null || recentUrlTimes.get(key) < recentUrlTimes.get(oldUrl)) {
                        oldUrl = key;
                    }
                }
                if (oldUrl != null) {
                    recentUrlTimes.remove(oldUrl);
                }
            }
        }
    }

    private DetectorObserver detectorObserver = new DetectorObserver() {
        @Override
        public void onBrowserStatusChanged(BaseBrowser browser) {
            // A browser whose status changed is restarted: stopped, then started again with the
            // same observer.
            Log2.debug(TAG, "----->onDetectorChanged:");
            stopDetector(browser);
            startDetector(browser);
        }

        @Override
        public void onUrlDetected(final String pageUrl, BaseBrowser browser,
                UserMode mode) {
            final BaseBrowser fbr = browser;

            Long lastUpdateTimeLong;

            synchronized (recentUrlTimes) {
                lastUpdateTimeLong = recentUrlTimes.get(pageUrl);
            }

            long currentTime = System.currentTimeMillis();
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "last update time : " + lastUpdateTimeLong);
                Log2.debug(TAG, "current time     : " + currentTime);
                Log2.debug(TAG, "browser          : " + fbr.getPackageName());
                Log2.debug(TAG, "mode             : " + mode);
            }

            boolean process = true;
            // A url repeated within 500 ms is skipped, and its time is recorded even then, so a
            // page reported every 400 ms is checked at t=0 and skipped at 400, 800 and on, each
            // gap measured from the previous report.
            if (lastUpdateTimeLong != null && currentTime - lastUpdateTimeLong < 500) {
                process = false;
            }
            recordUrlTime(pageUrl, currentTime);
            
            if(process) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "Changing url :" + pageUrl);
                }
                SiteAdvisorManager.getInstance(SiteAdvisorService.this).checkUrl(pageUrl, browser);
                try{
	               	// The session-trigger broadcast is best effort; any exception from building or
	               	// sending it is swallowed so url handling carries on.
	               	SiteAdvisorService.this.getApplicationContext().sendBroadcast(
	        		QuaveVexIntents.BROWSING_SESSION_TRIGGER.toIntent(SiteAdvisorService.this.getApplicationContext()));
                }catch(Exception ex) { //any error, ignore it
                	
                }
            }
        }
    };

    private void startAllDetectors() {
        synchronized (lock) {
            BrowserRegistry registry = BrowserRegistry.getInstance(this);
            List<BaseBrowser> browserList = registry.getInstalledBrowsers();
            // Each browser has its own try block, so one failing browser does not keep the rest
            // from starting.
            for (BaseBrowser browser : browserList) {
                try {
                    browser.setObserver(detectorObserver);
                    browser.start();
                } catch (Exception e) {
                    Log2.debug(TAG, "", e);
                }
            }
        }
    }

    public void startDetector(BaseBrowser browser) {
        browser.setObserver(detectorObserver);
        browser.start();
    }

    /**
     * Builds a notification with the app icon and a custom layout that opens AboutActivity when
     * tapped, then calls startForeground(1, notification) through the method found in onCreate;
     * without that method it only logs a warning.
     */
    void goForeground() {
        if (startForegroundMethod != null) {

            SiteAdvisorLog.logInfo("Attempting to go to forground");

            Notification notification = new Notification(ResourceIds.DrawableRes.sa_appicon, null,
                    System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, AboutActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.contentIntent = contentIntent;

            RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(),
                    ResourceIds.LayoutRes.sa_siteadvisor_notification);
            notification.contentView = contentView;

            startForegroundArgs[0] = Integer.valueOf(1);
            startForegroundArgs[1] = notification;
            try {
                startForegroundMethod.invoke(this, startForegroundArgs);
            } catch (InvocationTargetException ite) {
                SiteAdvisorLog.logError("Unable to invoke method", ite);
            } catch (IllegalAccessException iae) {
                SiteAdvisorLog.logError("Unable to invoke method", iae);
            }
        } else {
            SiteAdvisorLog.logWarningMessage("Could not set service as foreground.");
        }
    }

    public void stopDetector(BaseBrowser browser) {
        browser.setObserver(detectorObserver);
        browser.stop();
    }

    private static final String TAG = "SiteAdvisorService";

    /**
     * START_ACTION and REFRESH_ACTION equal the actions SiteAdvisorController sends.
     */
    private static final String START_ACTION = "com.zenrivio.android.siteadvisor.990E781B_F8E8_4c00_B2C7_18C27EBEB11C";
    private static final String REFRESH_ACTION = "com.zenrivio.android.siteadvisor.E103DE07_3B80_4490_9D33_D1E830D0E456";
    private static final String FOREGROUND_SERVICE_ACTION = "com.zenrivio.android.siteadvisor.E003DE06_3B70_4490_9C43_D1830D0E4422";
    private static final String BACKGROUND_SERVICE_ACTION = "com.zenrivio.android.siteadvisor.A103DE07_3B80_4490_9D33_D1E830D0E455";

    void goBackground() {
        if (stopForegroundMethod != null) {
            SiteAdvisorLog.logInfo("Attempting to go to background");
            // true asks stopForeground to also remove the foreground notification.
            stopForegroundArgs[0] = Boolean.TRUE;
            try {
                stopForegroundMethod.invoke(this, stopForegroundArgs);
            } catch (InvocationTargetException ite) {
                SiteAdvisorLog.logError("Unable to invoke stopForeground", ite);
            } catch (IllegalAccessException iae) {
                SiteAdvisorLog.logError("Unable to invoke stopForeground", iae);
            }
        } else {
            SiteAdvisorLog.logWarningMessage("Could stop service as foreground.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder with no methods; the controller's connection only uses its presence to
        // tell whether it is bound.
        return new Binder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // lastLocale is set in onCreate; a locale change runs each configuration task from the
        // controller on this thread, and any other configuration change is ignored.
        if (!lastLocale.equals(newConfig.locale)) {
            lastLocale = newConfig.locale;
            for (Runnable task : SiteAdvisorController.getInstance(this).getConfigurationTasks()) {
                task.run();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded before the running check so onConfigurationChanged has a locale to compare
        // with.
        lastLocale = getResources().getConfiguration().locale;
        // A service created while the controller is not running stops itself at once and never
        // publishes instance.
        if (!SiteAdvisorController.getInstance(getApplicationContext()).isRunning()) {
            stopSelf();
        } else {
            synchronized (lock) {

                // Look up the foreground methods by reflection.
                try {
                    // getMethod searches public methods, including those inherited from Service;
                    // if either lookup fails, both stay null and the foreground calls only log.
                    startForegroundMethod = getClass().getMethod("startForeground", startForegroundArgTypes);
                    stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundArgTypes);
                } catch (NoSuchMethodException nsme) {
                    startForegroundMethod = null;
                    stopForegroundMethod = null;
                }

                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // Without an ActivityManager, memInfo keeps its defaults and lowMemory stays
                // false, so the service is not put in the foreground.
                if (activityManager != null) {
                    activityManager.getMemoryInfo(memInfo);
                }
                if (memInfo.lowMemory) {
                    SiteAdvisorLog
                            .logInfo("Low mem condition dected...attempting to start SiteAdvisorService in forground");
                    goForeground();
                }

                instance = this;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            // Clears the static reference only if it still points to this service, leaving a newer
            // instance in place.
            if (instance == this) {
                instance = null;
            }
        }
        BrowserRegistry registry = BrowserRegistry.getInstance(this);
        // Stops and detaches every registered browser, not only the installed ones that
        // startAllDetectors started.
        List<BaseBrowser> browsers = registry.getBrowsers();
        for (BaseBrowser browser : browsers) {
            browser.stop();
            browser.clearObserver();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // START_STICKY lets the system restart a killed service with a null intent; that case,
            // and an intent without an action, do nothing.
            return START_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            return START_STICKY;
        }

        if (Log2.isLoggable(TAG, Log.INFO)) {
            SiteAdvisorLog.logInfo("Handling intent in SiteAdvisorService: " + action);
        }

        // START_ACTION needs no work beyond the service being created; any action not listed here
        // is ignored.
        if (START_ACTION.equals(action)) {
            // Nothing to do here...
            SiteAdvisorLog.logVerbose("Starting service.");
        } else if (REFRESH_ACTION.equals(action)) {
            startAllDetectors();
        } else if (BACKGROUND_SERVICE_ACTION.equals(action)) {
            goBackground();
        } else if (FOREGROUND_SERVICE_ACTION.equals(action)) {
            goForeground();
        }
        return START_STICKY;
    }
}
