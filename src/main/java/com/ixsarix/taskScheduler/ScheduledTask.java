/*
 * Defines the shared base for scheduled tasks: a subclass supplies execute() and inherits an
 * application context plus two families of scheduling helpers. One family schedules and cancels
 * work through JobSchedulerHelper by integer job id, aimed at a job service class. The other
 * builds PendingIntents for a service with request code 0 and hands them to AlarmManager through
 * AlarmUtils. The instance helpers scheduleJob and scheduleIntentAfter bind the stored context to
 * SchedulerJobService or SchedulerService. The replace flag decides whether an existing matching
 * PendingIntent is updated or left alone.
 */
package com.ixsarix.taskScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.utils.JobSchedulerHelper;
import com.ixsarix.core.services.SchedulerJobService;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.utils.QuaveVexIntents;

public abstract class ScheduledTask {

    /**
     * Holds the application context from the constructor, so the task keeps no reference to the
     * shorter-lived Activity or Service that created it.
     */
    protected Context context;
    public abstract void execute();

    public ScheduledTask(final Context c) {
        this.context = c.getApplicationContext();
    }

    /**
     * Cancels by the same integer id that scheduleTask or scheduleTaskWithOptions received.
     */
    public static void cancelTask(final Context context, final int id) {
        JobSchedulerHelper.cancelJob(context, id);
    }

    public static void scheduleTask(final Context context, final int id,
            Class<?> cls, final long delayMillis, boolean isPersist) {
        // Each call passes a fresh, empty PersistableBundle, so the scheduled job carries no
        // extras.
        JobSchedulerHelper.schedule(context, cls, id, delayMillis,
                new PersistableBundle());
    }

    public static void scheduleTaskWithOptions(final Context context, final int id,
            Class<?> cls, final long delayMillis, boolean intervalWised,
            boolean isPersist, boolean priorityTask) {
        // The priority flag is passed on as 1 for priority tasks and 0 otherwise; every other
        // option passes through unchanged.
        if (priorityTask) {
            JobSchedulerHelper.schedule(context, cls, id, delayMillis, intervalWised, isPersist,
                    1, new PersistableBundle());
        } else {
            JobSchedulerHelper.schedule(context, cls, id, delayMillis, intervalWised, isPersist,
                    0, new PersistableBundle());
        }
    }

    /**
     * Always targets SchedulerJobService through this task's application context.
     */
    public void scheduleJob(final int id, final long delayMillis) {
        scheduleTask(context, id, SchedulerJobService.class, delayMillis, true);
    }

    public static void cancelIntentTask(final Context context, Intent i, Class<?> serviceClass) {
        i.setClass(context, serviceClass);
        // FLAG_NO_CREATE only looks up an existing PendingIntent that matches this intent and
        // request code 0, and returns null when none exists, so nothing new is created just to
        // cancel it.
        PendingIntent intent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
        if (intent != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(intent);
        }
    }

    /**
     * The delay is added to the current wall-clock time. For example, 60006 ms means just over a
     * minute from now. The result goes to scheduleIntentTask with alarm type 1 and replace set to
     * true.
     */
    public void scheduleIntentAfter(Intent i, final long afterTimeInMs) {
        final long timeInMillis = System.currentTimeMillis();
        scheduleIntentTask(context, i, SchedulerService.class, 1, timeInMillis + afterTimeInMs,
                true);
    }

    public static void scheduleIntentTask(final Context context, Intent i, Class<?> serviceClass,
            final int alarmType, final long timeInMillis, boolean replace) {
        // Setting the class makes the intent explicit. Because every call shares request code 0,
        // intents that differ only in extras match the same PendingIntent.
        i.setClass(context, serviceClass);
        PendingIntent intent = null;
        // With replace, FLAG_UPDATE_CURRENT reuses any matching PendingIntent and overwrites its
        // extras, so the alarm is always set again.
        if (replace) {
            intent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Without replace, an existing match leaves intent null, so the earlier PendingIntent
            // and its timing stay as they are. A new one is created only when no match exists.
            intent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
            if (intent == null) {
                intent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                intent = null;
            }
        }
        if (intent != null) {
            if (Log2.isLoggable("TaskBase", Log.DEBUG)) {
                Log2.debug(serviceClass.toString(), "Pending intent is not null and update existing is " + replace);
            }
            AlarmUtils.setAlarm((AlarmManager)context.getSystemService(Context.ALARM_SERVICE), alarmType, timeInMillis, intent);
        } else {
            if (Log2.isLoggable("TaskBase", Log.DEBUG)) {
                Log2.debug(serviceClass.toString(), "Pending intent is null and update existing is " + replace);
            }
        }
    }

    public static void scheduleNamedIntentTask(final Context context, QuaveVexIntents intentName, Class<?> serviceClass,
            final int alarmConst, final long timeInMillis, boolean replace) {
        // Resolves the named intent first, then applies the same replace rules as
        // scheduleIntentTask.
        Intent intent = intentName.getIntent(context);
        scheduleIntentTask(context, intent, serviceClass, alarmConst, timeInMillis, replace);
    }
}
