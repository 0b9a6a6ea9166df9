package com.ixsarix.core.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixsarix.notification.RegisterReminderNotifier;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.utils.AlarmUtils;

/**
 * Runs the work of the app's alarms before Android O (from O on, jobs do it): the register
 * reminder alarm shows the reminder and sets the next one.
 */
public class AlarmHandlerService extends Service {

    /** Starts this service with the intent at the wall-clock time triggerTime. */
    public static void setAlarm(long triggerTime, Intent intent, Context context) {
        PendingIntent pending = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmUtils.setAlarm((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                AlarmManager.RTC_WAKEUP, triggerTime, pending);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && QuaveVexIntents.REGISTRATION_REMINDER_ALARM.toString().equals(intent.getAction())) {
            RegisterReminderNotifier.handleReboot(getApplicationContext());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
