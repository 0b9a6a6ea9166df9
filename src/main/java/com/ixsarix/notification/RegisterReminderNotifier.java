/*
 * Decides when to show the not-activated registration reminder and schedules the next check. There
 * are two entry points. isRegisterReminderDue reads a boot count and, once it reaches a configured
 * threshold, either arms a timed alarm or spends one of a configured number of immediate
 * reminders. handleReboot, for an unactivated app, spends one reminder, shows it and schedules the
 * next. The remaining reminder count lives in ConfigManager and is decremented as reminders are
 * used, which switches reminderDelay from the Y-seconds interval to the Z-seconds one. The next
 * trigger time is stored in AppConfigStore and scheduled through JobScheduler on Android O and
 * later, or through an alarm on older releases.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.JobSchedulerHelper;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.ixsarix.core.services.AlarmHandlerService;
import com.ixsarix.core.services.RegisterReminderHandlerJobService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.TimeUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

import java.util.Calendar;

public class RegisterReminderNotifier {

    private static final String TAG = "RegisterReminderNotification";

    private static void scheduleAlarm(long triggerTime, Context context) {
        AppConfigStore appConfigStore = AppConfigStore.getInstance(context);
        // The trigger time is saved before scheduling, so shouldShowRegisterReminder later reads a
        // nonzero value back.
        appConfigStore.setRegistrationReminderNotiTriggerTime(triggerTime);

        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log2.debug("RegisterReminderNotification", "MMSCOMMAND" + " "+ QuaveVexJob.REGISTRATION_REMINDER_ALARM.name() + QuaveVexJob.REGISTRATION_REMINDER_ALARM.getId() + TimeUtils.formatScheduledTime(context, System.currentTimeMillis() + triggerTime));
            // The job delay is the trigger time minus now, clamped at 0 so that a past trigger
            // runs at once; a trigger 90,000 ms ahead gives a 90,000 ms delay.
            JobSchedulerHelper.schedule(context,  RegisterReminderHandlerJobService.class,  QuaveVexJob.REGISTRATION_REMINDER_ALARM.getId(), Math.max(0L, triggerTime - System.currentTimeMillis()), true, false, 0);

        } else {
            // Older releases pass the absolute trigger time to AlarmHandlerService, with the
            // reminder intent redirected to that service class.
            AlarmHandlerService.setAlarm(triggerTime, QuaveVexIntents.REGISTRATION_REMINDER_ALARM.getIntent(context).setClass(context, AlarmHandlerService.class), context);
        }
    }

    private static void showReminderNotification(Context context, String text) {
        AppConfigStore store = AppConfigStore.getInstance(context);
        ConfigManager configManager = ConfigManager.getInstance(context);

        // The application name fills the placeholder in the register-now title.
        String py[] = { store.getApplicationName() };
        String title = StringFormatter.format(context.getString(ResourceIds.StringRes.ws_register_now), py);

        TrayNotification ntf = new TrayNotification();

        ntf.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_register_now_id);
        ntf.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_register_now_prior);
        // Fixed value 5, since this path takes no silent argument.
        ntf.flags = 5;
        ntf.tickerText = text;
        ntf.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ws_trial_free, title, text);
        ntf.contentIntent = PendingIntent.getActivity(context, 0, QuaveVexIntents.SHOW_SPLASH.getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationTray.getInstance(context).show(ntf);

        try
        {
	        // Records that the not-activated notification was requested; a failure is only logged,
	        // and the notification stays shown.
	        configManager.setValue(Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST, "true");
        }
        catch(Exception e)
        {
        	Log2.debug("RegisterReminderNotification", "Exception thrown in setSubscriptionInformation");
        }
    }

    public static void resetReminderState(AppConfigStore store) {
        store.migrateLegacyPrefs();
    }

    public static boolean isRegisterReminderDue(Context context) {
        AppConfigStore store = AppConfigStore.getInstance(context);
        // The long returned by initDefaults is used as the boot count and compared with the
        // first-after-N-reboots setting.
        long count = store.initDefaults();
        return shouldShowRegisterReminder(context, count);
    }

    private static boolean shouldShowRegisterReminder(Context context, long count) {
        boolean showRemibder = false;

        ConfigManager configManager = ConfigManager.getInstance(context);
        AppConfigStore registerReminderStateRepository = AppConfigStore.getInstance(context);

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Boot Count: " + count);
        }

        int count_aggressive = configManager.getIntegerConfig(Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT);
        int first_after_reboot = configManager
                .getIntegerConfig(Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_FIRST_AFTER_N_REBOOTS);

        // Negative settings are treated as 0, so a negative first-after value lets any boot count
        // pass.
        if (count_aggressive < 0)
            count_aggressive = 0;
        if (first_after_reboot < 0)
            first_after_reboot = 0;

        // For example, with first_after_reboot at 2, a count of 1 skips everything and returns
        // false, while a count of 2 goes on.
        if (count >= first_after_reboot) {
            if (hasTimedReminders(context)) {
                Log2.debug(TAG, "About to schedule next notification for time based notification ");

                long triggerTime = registerReminderStateRepository.getRegistrationReminderNotiTriggerTime();
                showRemibder = false;
                // A stored trigger time of 0 means no alarm has been scheduled yet, so this call
                // spends one reminder and shows it now; a nonzero stored time shows nothing here.
                if (triggerTime == 0) {
                    decrementReminderCount(context);
                    showRemibder = true;
                }

                long curtime = nextReminderTime(context);
                // Recomputes the time when nothing is stored or when the stored time is further
                // ahead than now plus one delay; otherwise the stored time is scheduled again
                // unchanged. With a 3600 s delay, a stored time 2 hours out is replaced by now
                // plus 1 hour.
                if (triggerTime == 0 || (triggerTime > curtime)) {
                    int durationSecond = reminderDelay(context);
                    if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, "Setting alarm for the duration: " + durationSecond);
                    }
                    Calendar calendar = Calendar.getInstance();

                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Adding seconds through Calendar gives the same millisecond value that
                    // nextReminderTime gets from now plus delay times 1000.
                    calendar.add(Calendar.SECOND, durationSecond);
                    triggerTime = calendar.getTimeInMillis();
                }
                scheduleAlarm(triggerTime, context);
            } else if (count_aggressive > 0) {
                decrementReminderCount(context);
                showRemibder = true;
            }
        }

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Show Register Reminder: " + showRemibder);
        }
        if (showRemibder) {
            showReminder(context);
            return true;
        }
        return false;
    }

    public static void handleReboot(Context context) {
        AppConfigStore registerReminderStateRepository = AppConfigStore.getInstance(context);
        // Activated apps get nothing on reboot; otherwise one reminder is spent, shown and the
        // next one scheduled, whatever the boot count.
        if (!registerReminderStateRepository.isActivated()) {
            decrementReminderCount(context);
            showReminder(context);
            scheduleReminder(context);
        }
    }

    private static void scheduleReminder(Context context) {
        // Unlike the path in shouldShowRegisterReminder, this always schedules now plus the delay
        // without reading the stored trigger time.
        int duration = reminderDelay(context);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, (int) duration);
        long triggerTime = cal.getTimeInMillis();
        scheduleAlarm(triggerTime, context);
    }

    private static long nextReminderTime(Context context) {
        // The delay is widened to long before multiplying, so large second values do not overflow
        // int; 3600 s gives now plus 3,600,000 ms.
        return System.currentTimeMillis() + ((long) reminderDelay(context)) * 1000L;
    }

    private static int reminderDelay(Context context) {
        ConfigManager cfgManager = ConfigManager.getInstance(context);
        
        int countAggressive = cfgManager.getIntegerConfig(Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT);
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Count of aggressive notification to be shown: " + countAggressive);
        }

        // A zero or negative remaining count picks the THEN_AFTER_Z_SECS interval and a positive
        // count picks IN_Y_SECS; the count read here already reflects any decrement made earlier
        // in the same call.
        if (countAggressive <= 0) {
            return cfgManager
                    .getIntegerConfig(Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_THEN_AFTER_Z_SECS);
        } else {
            return cfgManager.getIntegerConfig(Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_IN_Y_SECS);
        }
    }

    private static boolean hasTimedReminders(Context context) {
        ConfigManager cfgManager = ConfigManager.getInstance(context);

        int time_based_reminder = cfgManager.getIntegerConfig(Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_IN_Y_SECS);
        int first_true_reminder = cfgManager.getIntegerConfig(Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_THEN_AFTER_Z_SECS);

        // Timed mode is on when either interval is positive; if both are 0 or negative, only the
        // count-based path remains.
        return (time_based_reminder > 0) || (first_true_reminder > 0);
    }

    private static void showReminder(Context context) {
        ConfigManager cfgManager = ConfigManager.getInstance(context);
        boolean isForceActivation = cfgManager.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
        boolean isSilentActivationEnabled = cfgManager.isSilentActivationEnabled();

        // When silent activation is enabled or forced registration is off, every reminder is
        // suppressed before any counter here changes.
        if (isSilentActivationEnabled || !isForceActivation) {
            Log2.debug(TAG, "showNotification: Not showing notification on isSilentActivationEnabled and force registration is false");
            return;
        }
        AppConfigStore repository = AppConfigStore.getInstance(context);
        String message;
        if (hasTimedReminders(context)) {
            long count = repository.getTotalRegistrationReminderNotiCount();
            try {
                String[] texts = context.getResources().getStringArray(
                        ResourceIds.ArrayRes.mms_registration_reminders);
                // Cycles through the message array by the total shown so far; with 3 messages, a
                // count of 4 picks index 1. An empty array makes the modulo throw
                // ArithmeticException, which is caught below.
                message = StringFormatter.format(texts[(int) (count % texts.length)],
                        new String[] { repository.getApplicationName() });
                // The total advances only after a message has been picked from the array.
                repository.incrementRegistrationReminderNotiCount();
            } catch (Resources.NotFoundException | ArithmeticException e) {
                message = StringFormatter.format(context.getString(ResourceIds.StringRes.ws_protect_using_ws),
                        new String[] { repository.getApplicationName() });
            }
        } else {
            message = StringFormatter.format(context.getString(ResourceIds.StringRes.ws_protect_using_ws),
                    new String[] { repository.getApplicationName() });
        }

        // When notifications are not allowed, nothing is shown and boot_received keeps its value,
        // but counters changed before this call stay changed.
        if (CommonPhoneUtils.isNotificationAllowed(context)) {
            showReminderNotification(context, message);
            repository.setBooleanPref("boot_received", false);
        }
    }

    private static void decrementReminderCount(Context context) {
        ConfigManager cfgManager = ConfigManager.getInstance(context);

        int countAggressive = cfgManager.getIntegerConfig(Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT);
        // The count never drops below 0; a count already at 0 is not written back.
        if (countAggressive > 0) {
            --countAggressive;
            cfgManager.setConfig(Configuration.SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT,
                    countAggressive);
        }
    }

}
