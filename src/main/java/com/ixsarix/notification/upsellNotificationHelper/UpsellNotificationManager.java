package com.ixsarix.notification.upsellNotificationHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Schedules the upsell: when it is due, the upsell bar is marked showing, the message counter
 * moves on and observers are told; the next one is scheduled "repeatDays" later. Closing the bar
 * consumes the upsell action until the next one is due. State and policies live in preferences.
 */
public class UpsellNotificationManager {
    private static final String PREFS = "upsell_notification";
    private static final String NEXT_TIME = "nextTime";
    private static final String BAR_SHOWING = "upsellBarShowing";
    private static final long DAY = 86400000L;

    private static UpsellNotificationManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final List<UpsellNotificationObserver> observers = new CopyOnWriteArrayList<UpsellNotificationObserver>();

    private UpsellNotificationManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized UpsellNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpsellNotificationManager(context);
        }
        return instance;
    }

    public void addNotificationObserver(UpsellNotificationObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeNotificationObserver(UpsellNotificationObserver observer) {
        observers.remove(observer);
    }

    public int getIntegerPolicy(String name, int defaultValue) {
        return prefs.getInt(name, defaultValue);
    }

    public void setIntegerPolicy(String name, int value) {
        prefs.edit().putInt(name, value).apply();
    }

    /** Schedules the first upsell "firstDelayDays" from now, unless one is scheduled already. */
    public void scheduleFirstUpsellNotification() {
        if (prefs.getLong(NEXT_TIME, 0L) == 0L) {
            schedule(System.currentTimeMillis() + getIntegerPolicy("firstDelayDays", 1) * DAY);
        }
    }

    /** Alarms do not survive a reboot: sets the stored one again. */
    public void rescheduleUpsellNotificationAfterBoot() {
        rescheduleUpsellNotification(1);
    }

    /**
     * Sets the stored alarm again. After a clock change (0) a time more than one interval ahead is
     * brought back to one interval from now; a time zone change (1) keeps it.
     */
    public void rescheduleUpsellNotification(int reason) {
        long next = prefs.getLong(NEXT_TIME, 0L);
        if (next == 0L) {
            return;
        }
        long latest = System.currentTimeMillis() + getIntegerPolicy("repeatDays", 7) * DAY;
        schedule(reason == 0 && next > latest ? latest : next);
    }

    /** The upsell is due (the alarm fired). */
    void onUpsellDue() {
        setIntegerPolicy("msgCounter", getIntegerPolicy("msgCounter", -1) + 1);
        schedule(System.currentTimeMillis() + getIntegerPolicy("repeatDays", 7) * DAY);
        setUpsellBarShowing(true);
    }

    public boolean isUpsellBarShowing() {
        return prefs.getBoolean(BAR_SHOWING, false);
    }

    public void setUpsellBarShowing(boolean showing) {
        boolean was = isUpsellBarShowing();
        prefs.edit().putBoolean(BAR_SHOWING, showing).apply();
        for (UpsellNotificationObserver observer : observers) {
            if (showing) {
                observer.onNotificationShown();
                observer.onUpsellUpdated();
            } else if (was) {
                observer.onCancel();
                observer.onUpsellDismissed();
            }
        }
    }

    /** The action is consumed while no upsell is pending. */
    public boolean isActionConsumed() {
        return !isUpsellBarShowing();
    }

    public String getNotificationText() {
        String[] messages = context.getResources().getStringArray(ResourceIds.ArrayRes.upsell_bar_messages);
        int counter = getIntegerPolicy("msgCounter", 0);
        return messages[counter < 0 || counter >= messages.length ? 0 : counter];
    }

    private void schedule(long time) {
        prefs.edit().putLong(NEXT_TIME, time).apply();
        PendingIntent operation = PendingIntent.getBroadcast(context, 0,
                QuaveVexIntents.SHOW_UPSELL_NOTIFICATION.getIntent(context).setClass(context, UpsellNotificationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, time, operation);
    }
}
