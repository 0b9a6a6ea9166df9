/*
 * Schedules and runs the periodic subscription query ("sq") to the server. The static schedule
 * method checks payment, subscription-check and registration settings and stores the next check
 * time in StateManager. It then registers a JobScheduler job on API 26 and up, or a repeating
 * elapsed-realtime alarm below that. When run on TaskExecutor, the task stamps the next check
 * time, then either sends the sq command with SubscriptionResponseHandler as listener or posts a
 * license-changed notice directly. It reports completion to whichever listener its constructor
 * received, and the wake lock is released in the local path or by the handler once the server
 * responds.
 */
package com.ixsarix.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandServiceBase;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.utils.JobSchedulerHelper;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.RequestManager;
import com.ixsarix.managers.ServerResponseListener;
import com.ixsarix.core.services.WSCommandJobService;
import com.ixsarix.utils.TimeUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

public class SubscriptionCheckTask extends TraceableRunnable {
    private CallbackListener callback;
    private OperationListener mWorkFinishedCallback;
    private JobParameters mWorkParams;
    private ConfigManager configManager;
    private Context context;
    private StateManager storage;

    /**
     * Constructor for callers that are not a job service; run reports to this callback with the
     * two-argument operationEnded.
     */
    public SubscriptionCheckTask(StateManager storage, Context context, CallbackListener callback) {
        super("UR", "check_s");
        this.storage = null;
        this.configManager = null;
        this.storage = storage;
        this.configManager = ConfigManager.getInstance(context.getApplicationContext());
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * Constructor for job-service use: on API 26 and up, run hands mWorkParams back through this
     * OperationListener so the caller can finish the job.
     */
    public SubscriptionCheckTask(StateManager storage, Context context, OperationListener callback, JobParameters mWorkParams) {
        super("UR", "check_s");
        this.storage = null;
        this.configManager = null;
        this.storage = storage;
        this.configManager = ConfigManager.getInstance(context.getApplicationContext());
        this.context = context.getApplicationContext();
        this.mWorkFinishedCallback = callback;
        this.mWorkParams = mWorkParams;
    }

    /**
     * The CHECK_SUBSCRIPTION service PendingIntent uses request code 0 and FLAG_UPDATE_CURRENT, so
     * repeated scheduling reuses the same PendingIntent and AlarmManager replaces the earlier
     * alarm instead of adding another. The given elapsed-realtime value is passed as the start,
     * together with the SUB_CHECKING_INTERVAL config.
     */
    private static void scheduleAlarm(Context context, long CheckSubscriptionCurrentTimeMilis, ConfigManager configManager) {
        Intent checkSQInt = QuaveVexIntents.CHECK_SUBSCRIPTION.getIntent(context);
        PendingIntent checkSQOperation = PendingIntent.getService(context, 0,
                checkSQInt, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmUtils.setRepeatingAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME,
                CheckSubscriptionCurrentTimeMilis,
                configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL), checkSQOperation);
    }

    /**
     * Does nothing unless payment is enabled, subscription checking is enabled, the
     * user_registered preference is true and the subscription type is neither 5 nor 6.
     * forceScheduleAlarm makes the stored check time restart from now even if it still lies in the
     * future.
     */
    public static void schedule(Context context, boolean forceScheduleAlarm) {
        ConfigManager configManager = ConfigManager.getInstance(context);
        StateManager storage2 = StateManager.getInstance(context);
        String STR = "CheckSubscriptionThread";
        if (configManager.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
            if (configManager.isSubscriptionCheckEnabled()) {
                if (PreferenceUtils.getBoolean(context, "user_registered")) {
                    ComponentRegistrar registrar = new ComponentRegistrar(context);
                    int licType = registrar.getSubscriptionType();
                    if (Log2.isLoggable(STR, Log.DEBUG)) {
                        Log2.debug(STR, "licenseType " + licType);
                    }
                    if (!(licType == 5 || licType == 6)) {
                        long lCommandCurrentTimeMilis;
                        lCommandCurrentTimeMilis = SystemClock.elapsedRealtime();
                        long CheckSubscriptionCurrentTimeMilis = storage2.getSubscriptionCheckTime();
                        // Rebase when the stored check time has passed or a reschedule is forced.
                        // Example with interval 3600000: now 100000 and stored 50000 stores
                        // 3700000 and uses 100000 as the base. Stored 200000 with no force keeps
                        // 200000 as the base and leaves storage untouched.
                        if (CheckSubscriptionCurrentTimeMilis < lCommandCurrentTimeMilis || forceScheduleAlarm) {
                            storage2.setSubscriptionCheckTime(lCommandCurrentTimeMilis + configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL));
                            CheckSubscriptionCurrentTimeMilis = lCommandCurrentTimeMilis;
                        }
                        if (Log2.isLoggable(STR, Log.DEBUG)) {
                            Log2.debug(STR, "Current elapsed time is " + lCommandCurrentTimeMilis);
                            Log2.debug(STR, "Next subscription check alarm set for " + CheckSubscriptionCurrentTimeMilis);
                        }
                        // The alarm start is moved 15 seconds past the base, so the two cases
                        // above first fire at 115000 and 215000. This shifted value feeds only the
                        // pre-26 alarm; the job path uses the interval alone.
                        CheckSubscriptionCurrentTimeMilis += 15000;
                        // Log line only; the time shown is wall-clock now plus the interval, which
                        // need not match the alarm base.
                        StringBuilder builder= new StringBuilder();
                        builder.append("MMSCOMMAND ").append(QuaveVexJob.CHECK_SUBSCRIPTION.name())
                        .append(QuaveVexJob.CHECK_SUBSCRIPTION.getId()).append(" SCHEDULED at ")
                        .append(TimeUtils.formatTime(context, System.currentTimeMillis() + configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL)));
                        Log2.debug(STR, builder.toString());

                        // The job is keyed by the CHECK_SUBSCRIPTION id and runs
                        // WSCommandJobService at the configured interval.
                        if (Build.VERSION.SDK_INT >= 26) {
                            JobSchedulerHelper.schedule(context, WSCommandJobService.class, QuaveVexJob.CHECK_SUBSCRIPTION.getId(),
                                    configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL), true, false,
                                    1);
                        }
                        else
                            scheduleAlarm(context, CheckSubscriptionCurrentTimeMilis, configManager);
                    }
                }
            }
        }
    }

    public void execute() {
        TaskExecutor.execute(this);
    }

    @Override
    public void run() {
        if (Log2.isLoggable("CheckSubscriptionThread", Log.DEBUG)) {
            Log2.debug("CheckSubscriptionThread", "SQ Command Interval = " + this.configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL));
        }
        long lCommandCurrentTimeMilis = SystemClock.elapsedRealtime();
        if (Log2.isLoggable("CheckSubscriptionThread", Log.DEBUG)) {
            Log2.debug("CheckSubscriptionThread", "Elapsed realtime = " + TimeUtils.formatTime(this.context, lCommandCurrentTimeMilis));
        }
        // The next check time is stored before the query, so a schedule call made during the
        // request finds it not yet due and does not rebase.
        this.storage.setSubscriptionCheckTime(this.configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL) + lCommandCurrentTimeMilis);
        if (Log2.isLoggable("CheckSubscriptionThread", Log.DEBUG)) {
            Log2.debug("CheckSubscriptionThread", "Subscription check realtime = " + TimeUtils.formatTime(this.context, lCommandCurrentTimeMilis + this.configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL)));
        }
        // Ask the server when a check is flagged as required or when neither the trial nor the
        // payment-expiry notification is due; otherwise only refresh license observers locally.
        if (this.configManager.isServerCheckRequired() || !(this.storage.shouldShowTrialNotification() || this.storage.shouldShowPaymentExpiryNotification())) {
            ServerResponseListener handler = new SubscriptionResponseHandler();
            RequestManager qCommand = new RequestManager(this.context, null, handler);
            Log2.debug("CheckSubscriptionThread", "Sending SQ command to server...");
            Command command = CommandManager.getInstance(this.context).createCommand("sq");
            command.setKeyValue("gs", "1");
            qCommand.sendCommand(command, false);
        } else {
            TaskExecutor.post(new Runnable() {
                @Override
                public void run() {
                    Log2.debug("CheckSubscriptionThread", "stateQuery response update lic");
                    new ComponentRegistrar(SubscriptionCheckTask.this.context).notifyLicenseChanged();
                }
            });
            // Released here because in this branch no server response will reach
            // SubscriptionResponseHandler to release it.
            CommandServiceBase.releaseWakeLock();
        }

        // Below API 26, or when no job listener was given, completion goes to the plain callback
        // from the first constructor.
        if (Build.VERSION.SDK_INT >= 26 && mWorkFinishedCallback != null) {
            mWorkFinishedCallback.operationEnded("CheckSubscriptionThread","Check sub expiry",mWorkParams);
        }
        else
            callback.operationEnded("CheckSubscriptionThread", "Check sub expiry");
    }

    /**
     * Listener for the sq reply, created for each request in run; as an inner class it keeps a
     * reference to the enclosing task.
     */
    class SubscriptionResponseHandler implements ServerResponseListener {
        SubscriptionResponseHandler() {
        }

        @Override
        public boolean executeAfterServerResponds(Context context, String cmdString, Command[] commands) {
            ConfigManager configManager2 = ConfigManager.getInstance(context);
            StateManager storage2 = StateManager.getInstance(context);
            ConfigManager configManager = ConfigManager.getInstance(context);
            // Marked as checked on every response, before the command contents are looked at.
            configManager.markSubscriptionChecked();
            if (commands != null && commands.length > 0 && commands[0] != null) {
                Command cBcmd = commands[0];
                if (cBcmd.getName().toLowerCase().equals("sq")) {
                    cBcmd.getSequenceNumber();
                }
            }
            boolean isLixenseChange = false;
            // If a subscription change is flagged, the pending license update is cleared;
            // otherwise the subscription change flag is cleared. Either way the licence the server
            // gave is kept and a license-changed notification is posted on TaskExecutor.
            if (configManager2.hasSubscriptionChanged() || storage2.isLicenseUpdatePending()) {
                if (configManager2.hasSubscriptionChanged()) {
                    storage2.clearLicenseUpdatePending();
                } else {
                    configManager2.clearSubscriptionChange();
                }
                isLixenseChange = true;
            }
            if (isLixenseChange) {
                TaskExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        Log2.debug("CheckSubscriptionThread", "Response Handler notifiy lic changed");
                        new ComponentRegistrar(context).notifyLicenseChanged();
                    }
                });
            }
            // Ends the wake lock for the server path; the method returns true in every case.
            CommandServiceBase.releaseWakeLock();
            return true;
        }
    }
}
