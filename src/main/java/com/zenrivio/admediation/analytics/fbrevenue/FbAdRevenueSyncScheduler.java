/*
 * Decides when the stored FB revenue data should be refreshed and starts the refresh. syncIfDue is
 * the entry point: it stores the context, compares the last modified time kept by AdOfferStore
 * with the current time, and calls scheduleSync when no time is stored yet or the configured
 * interval has passed. scheduleSync uses a scheduled job on Android O and later, and starts
 * FbAdRevenueSyncService directly on older versions.
 */
package com.zenrivio.admediation.analytics.fbrevenue;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.service.FbAdRevenueSyncService;
import com.zenrivio.admediation.utils.JobScheduleHelper;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.ConfigLoader;

/**
 * FbAdRevenueSyncScheduler.java - sync data at specific time interval
 */
public class FbAdRevenueSyncScheduler {
    /**
     * Stays null until syncIfDue runs, so scheduleSync and getStateStore only work after that
     * call.
     */
    private Context context;

    /**
     * 30 days in milliseconds, 2,592,000,000; used when the configured interval is missing or not
     * a number.
     */
    private long fallbackInterval = 30L * 24 * 60 * 60 * 1000; // 30 days

    public FbAdRevenueSyncScheduler() {

    }

    private ConfigLoader getConfigService() {
        return ConfigurationRegistry.getConfigLoader();
    }

    public void scheduleSync() {
        Intent syncIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The job runs about ten seconds after being scheduled.
            Long definedDelay = 10 * 1000L; // 10 Sec.
            new JobScheduleHelper().scheduleJob(context, definedDelay);

        } else {
            syncIntent = new Intent(context, FbAdRevenueSyncService.class);
            context.startService(syncIntent);
        }

    }

    public void syncIfDue(Context context) {
        this.context = context;
        long lastTime = getStateStore().getAdRevenueModifiedTime();
        long now = now();

        // A stored time of 0 means no sync has been recorded, so the first call always schedules
        // one.
        if (lastTime == 0 || isIntervalElapsed(lastTime, now)) {
            scheduleSync();
        }
    }

    public boolean isIntervalElapsed(long lastTime, long now) {

        String intervalString = getDownloadInterval();
        long interval;
        try {
            // A null or non-numeric config value makes parseLong throw NumberFormatException,
            // which selects the fallback.
            interval = Long.parseLong(intervalString);
        } catch (NumberFormatException ex) {
            interval = fallbackInterval;
        }

        // For example, with a one-day interval of 86,400,000 ms, a sync last recorded 90,000,000
        // ms ago counts as due.
        return (now - lastTime) >= interval;
    }

    public long now() {
        return  System.currentTimeMillis();
    }

    public AdOfferStore getStateStore() {
        return new AdOfferStore(context);
    }

    public String getDownloadInterval() {
        return getConfigService().getString("fb_ad_revenue_file_download_interval");
    }
}
