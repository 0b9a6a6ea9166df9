package com.ixsarix.taskScheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.commandService.OperationRelay;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.notificationtray.TrayChannel;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

import java.lang.reflect.InvocationTargetException;

/**
 * Posts a reminder to set security questions at the configured interval. The shown-tip count in
 * StateManager is capped by the configured limit.
 */
public class SecurityQuestionUserTipSchedulerTask extends ScheduledTask {
    private OperationRelay commandService;
    private int tipCount = 0;
    private String launchReason = "";

    /**
     * On the job path the launch reason comes from the job extras. The alarm count is only logged,
     * with -1 when absent.
     */
    public SecurityQuestionUserTipSchedulerTask(Context context, OperationRelay commandService, JobParameters params) {
        super(context);
        this.commandService = commandService;
        if (params != null) {
            PersistableBundle persistableBundle = params.getExtras();
            launchReason = persistableBundle.getString("sq.user.tip.scheduler.launch");
            Log2.debug("SecurityQuestionUserTipSchedulerTask",
                    "ALARM_EXTRA_COUNT =" + persistableBundle.getInt(Intent.EXTRA_ALARM_COUNT, -1));
        }
    }

    public SecurityQuestionUserTipSchedulerTask(Context context, OperationRelay commandService, Intent intent) {
        super(context);
        this.commandService = commandService;
        if (intent != null) {
            launchReason = intent.getStringExtra("sq.user.tip.scheduler.launch");
            Log2.debug("SecurityQuestionUserTipSchedulerTask",
                    "ALARM_EXTRA_COUNT =" + intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, -1));
        }
    }

    /**
     * Only cancels a pending run: the job on O and later, the intent on older versions.
     */
    public static void scheduleTip(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ScheduledTask.cancelTask(context, QuaveVexJob.SECURITY_QUESTION_USER_TIP_SCHEDULER.getId());
        } else {
            ScheduledTask.cancelIntentTask(context, QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.toIntent(context), SchedulerService.class);
        }
    }

    /**
     * The limit is inclusive: with a limit of 3, a count of 3 still returns true, matching the
     * greater-than check in execute.
     */
    public static boolean isWithinLimit(Context context) {
        StateManager stateManager = StateManager.getInstance(context);
        ConfigManager configManager = ConfigManager.getInstance(context);
        return stateManager.getSecurityQuestionsUserTipCount() <= configManager.getInt(ConfigManager.Configuration.SECURITY_QUESTION_USER_TIP_SCHEDULE_LIMIT);
    }

    private void showTipNotification() {
        Log2.debug("SecurityQuestionUserTipSchedulerTask", "showUserTipNotification called");

        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later the channel must exist before notify. Creating a channel with an existing
        // id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notifyManager.createNotificationChannel(TrayChannel.createAppChannel(context).toNotificationChannel());
        Notification notification;
        int icon = ResourceIds.DrawableRes.shell;

        String appName = context.getResources().getString(ResourceIds.StringRes.app_short_name);
        String notificationText = String.format(context.getString(ResourceIds.StringRes.user_tip_notification_description), appName);

        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                QuaveVexIntents.SHOW_SECURITY_QUESTION_USER_TIP.toIntent(context)
                        .putExtra("VISITED_FROM", "notification"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The Builder exists from API 11. Older versions set the content through reflection, and
        // any reflection failure is ignored, leaving the notification without that content.
        if (Build.VERSION.SDK_INT >= 11) {

            Notification.Builder nbuilder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nbuilder = new Notification.Builder(context, "default");
            } else {
                nbuilder = new Notification.Builder(context);
            }
            nbuilder.setSmallIcon(icon);
            nbuilder.setWhen(System.currentTimeMillis());
            nbuilder.setTicker(context.getText(ResourceIds.StringRes.ws_set_security_question));
            nbuilder.setContentTitle(context.getText(ResourceIds.StringRes.ws_set_security_question));

            nbuilder.setContentText(notificationText);
            nbuilder.setContentIntent(contentIntent);
            notification = nbuilder.build();

        } else {
            notification = new Notification(icon,
                    context.getText(ResourceIds.StringRes.ws_set_security_question),
                    System.currentTimeMillis());

            try {
                Notification.class.getDeclaredMethod("setLatestEventInfo",
                        Context.class,
                        String.class,
                        String.class,
                        PendingIntent.class).invoke(notification,
                        context,
                        context.getText(ResourceIds.StringRes.ws_set_security_question),
                        notificationText, contentIntent);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }

        }

        // This replaces any flags the builder set. The tip is not cleared by "clear all", and its
        // sound repeats until it is cancelled or opened.
        notification.flags = Notification.FLAG_NO_CLEAR
                | Notification.FLAG_INSISTENT;

        // A fixed id, so a new tip replaces an earlier one with the same id.
        notifyManager.notify(Constants.NOTIFICATION_ID, notification);

    }

    private void endTask() {
        commandService.operationEnded("SecurityQuestionUserTipSchedulerTask", "SecurityQuestionUserTipSchedulerTask is ending .... ");
    }

    @Override
    public void execute() {
        Log2.debug("SecurityQuestionUserTipSchedulerTask", "SecurityQuestionUserTipSchedulerTask is starting .... ");

        if (commandService != null) {

            commandService.operationStart("SecurityQuestionUserTipSchedulerTask", "SecurityQuestionUserTipSchedulerTask is starting .... ");

            ConfigManager config = ConfigManager.getInstance(context);
            // When disabled or the interval is not positive, the task ends without rescheduling,
            // which stops the chain.
            if (!config.isEnabled(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED) ||
                    config.getLongConfig(ConfigManager.Configuration.SECURITY_QUESTION_USER_TIP_INTERVAL) <= 0) {
                endTask();
                return;
            }

            tipCount = StateManager.getInstance(context).getSecurityQuestionsUserTipCount();

            // A count above the limit also stops the chain.
            if (tipCount > config.getInt(ConfigManager.Configuration.SECURITY_QUESTION_USER_TIP_SCHEDULE_LIMIT)) {
                endTask();
                return;
            }

            // An upgrade launch after a tip has been counted does nothing and leaves the existing
            // schedule in place.
            if (!TextUtils.isEmpty(launchReason) && launchReason.equals("on.upgrade") && tipCount != 0) {
                endTask();
                return;
            }

            // No tip on the first run (count 0) or on a boot launch; those only schedule the next
            // run.
            if (tipCount != 0 && (TextUtils.isEmpty(launchReason) || !launchReason.equals("on.boot.completed"))) {
                showTipNotification();
                scheduleNext();
                endTask();
            } else {
                scheduleNext();
                endTask();
            }
        }
    }

    public void scheduleNext() {
        ConfigManager cm = ConfigManager.getInstance(context);
        long delay = cm.getLongConfig(ConfigManager.Configuration.SECURITY_QUESTION_USER_TIP_INTERVAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            scheduleJob(QuaveVexJob.SECURITY_QUESTION_USER_TIP_SCHEDULER.getId(), delay);
        } else {
            scheduleIntentAfter(QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.toIntent(context), delay);
        }

        // Boot launches do not raise the count, so reboots do not use up tips. For example, a
        // first run at count 0 stores 1, and the next run shows a tip and stores 2.
        if (TextUtils.isEmpty(launchReason) || !launchReason.equals("on.boot.completed")) {
            StateManager.getInstance(context).setSecurityQuestionsUserTipCount(tipCount + 1);
        }

    }
}
