/*
 * Base for report managers. It builds a daily, weekly or paused trigger from stored settings,
 * registers it under a fixed schedule name, and decides whether the current network allows
 * reporting. The report time is drawn at random inside a settings window the first time and then
 * saved, so later schedules reuse the same value.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.WeeklyTrigger;

import java.util.Calendar;
import java.util.Random;

abstract class ReportScheduler {
    protected Context context;
    protected CloudSettingsImpl settings;
    /**
     * Lock object for subclasses; nothing here uses it.
     */
    protected Object lock;
    
    ReportScheduler(Context context) {
        this.context = null;
        this.settings = null;
        this.lock = new Object();
        
        this.context = context.getApplicationContext();
        this.settings = SettingsProvider.getSettings(this.context);
    }
    
    /**
     * A period of 1 means daily, 2 means weekly, and any other value pauses. A stored time of -1
     * means none has been chosen yet.
     */
    private ScheduleTrigger createTrigger() {
        int schedType =
                settings.getReportPeriod(1);
        int dayWeek =
                settings.getReportDayOfWeek(Calendar.MONDAY);
        long seconds =
                settings.getReportTime(-1L);
        ScheduleTrigger trigger = null;
        
        if (seconds == -1) {
            seconds = pickRandomDelay();
            settings.setReportTime(seconds);
        }
        
        // The default is paused.
        switch (schedType) {
        case 1:
            // The stored time is in seconds, and the trigger takes milliseconds.
            trigger = new DailyTrigger(1, seconds * 1000);
            break;
        case 2:
            // The stored day is passed plus one, so the default Calendar.MONDAY (2) is passed as
            // 3.
            trigger = new WeeklyTrigger(1, dayWeek + 1, seconds * 1000);
            break;
        default:
            trigger = new PausedTrigger();
        }

        return trigger;
    }
    
    /**
     * nextInt(end - start) yields 0 to end-start-1, so the result lies in start inclusive to end
     * exclusive. With the defaults of 7200 and 21601 this is 7200 to 21600 seconds. nextInt throws
     * if end is not greater than start.
     */
    private long pickRandomDelay() {
        long delay = 2 * 3600;
        long range = 21601;
        long seed = settings.getReportWindowStart(delay);
        
        range = settings.getReportWindowEnd(range);
        
        return seed + new Random().nextInt((int)(range - seed));
    }
    
    protected void scheduleReport() {
        ScheduleTrigger trigger = createTrigger();
        
        ScheduleManagerDelegate delegate = new ScheduleManagerDelegate(context);
        // cancelReport uses the same schedule name, registering a paused trigger in its place.
        delegate.set2("mfe.schedule.cloud.report",
                      trigger, new ScheduleCloudReportReminder());
        
        if (Log2.isLoggable("CloudReportManager", Log.DEBUG)) {
            Log2.debug("CloudReportManager", "schedule: " + trigger);
        }
    }
    
    protected void cancelReport() {
        ScheduleManagerDelegate delegate = new ScheduleManagerDelegate(context);
        delegate.set2("mfe.schedule.cloud.report",
                new PausedTrigger(), new ScheduleCloudReportReminder());
    }
    
    protected boolean isOnlyWifiAllowed() {
        boolean result = settings.isWifiOnly(true);
        return result;
    }
    
    /**
     * True only when the active network is connected and, if Wi-Fi-only is set (the default is
     * true), that network is Wi-Fi. A null context or no active network gives false.
     */
    protected boolean isNetworkAllowed() {
        NetworkInfo info = null;
        boolean result = false;
        
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            
            info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                result = true;
                
                if (isOnlyWifiAllowed()) {
                    result = (info.getType() == ConnectivityManager.TYPE_WIFI);
                }
            }
        }

        return result;
    }
}
