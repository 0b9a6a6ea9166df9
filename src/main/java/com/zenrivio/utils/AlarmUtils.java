/*
 * Schedules alarms on an AlarmManager passed in as a plain Object. Each public method checks the
 * object's type first: if it is not an AlarmManager, the method logs a warning and schedules
 * nothing; otherwise it forwards the arguments to the matching AlarmManager call. On API 23 and
 * above, one-shot alarms go through setAlarmWhileIdle, which calls setAndAllowWhileIdle by
 * reflection so the alarm can fire while the device idles. Callers get no success or failure
 * result back.
 */
package com.zenrivio.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.lang.reflect.Method;

public class AlarmUtils {

    public AlarmUtils() {
    }

    private static void checkAlarmArgs(int alarmType, long triggerAtTime, long interval) {
    }

    public static void setRepeatingAlarm(Object object, int alarmType, long triggerAtTime, long interval, PendingIntent pendingIntent) {
        if(!(object instanceof AlarmManager)) {
            Log2.warn("AlarmUtils", "Please user AlarmManager, only support AlarmManager");
        } else {
            checkAlarmArgs(alarmType, triggerAtTime, interval);
            AlarmManager am = (AlarmManager)object;
            am.setRepeating(alarmType, triggerAtTime, interval, pendingIntent);
        }

    }

    public static void setAlarm(Object object, int alarmType, long triggerAtTime, PendingIntent pendingIntent) {
        if(!(object instanceof AlarmManager)) {
            if(Log2.isLoggable("AlarmUtils", Log.WARN)) {
                Log2.warn("AlarmUtils", "Please user AlarmManager, only support AlarmManager");
            }
        } else {
            checkAlarmArgs(alarmType, triggerAtTime, 0L);
            // setAndAllowWhileIdle exists from API 23, so older versions fall back to plain set.
            if(Build.VERSION.SDK_INT >= 23) {
                setAlarmWhileIdle(object, alarmType, triggerAtTime, pendingIntent);
            } else {
                AlarmManager am = (AlarmManager)object;
                am.set(alarmType, triggerAtTime, pendingIntent);
            }
        }

    }

    /**
     * Unlike setRepeatingAlarm, this lets the system shift and batch the repeats, so fire times
     * are not exact.
     */
    public static void setInexactRepeatingAlarm(Object object, int alarmType, long triggerAtTime, long interval, PendingIntent pendingIntent) {
        if(!(object instanceof AlarmManager)) {
            Log2.warn("AlarmUtils", "Please user AlarmManager, only support AlarmManager");
        } else {
            checkAlarmArgs(alarmType, triggerAtTime, interval);
            AlarmManager am = (AlarmManager)object;
            am.setInexactRepeating(alarmType, triggerAtTime, interval, pendingIntent);
        }

    }

    private static void setAlarmWhileIdle(Object am, int alarmType, long triggerAtTime, PendingIntent pendingIntent) {
        // Any failure in the method lookup or the invoke, including an exception thrown by the
        // call itself, is logged and swallowed, so no alarm is set and the caller is not told.
        try {
            Method method = AlarmManager.class.getMethod("setAndAllowWhileIdle", new Class[]{Integer.TYPE, Long.TYPE, PendingIntent.class});
            method.invoke(am, new Object[]{Integer.valueOf(alarmType), Long.valueOf(triggerAtTime), pendingIntent});
        } catch (Exception e) {
            Log2.warn("AlarmUtils", "setForIdle exception:", e);
        }

    }
}
