package com.ixsarix.core.services;

import android.app.job.JobParameters;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFormatter;
import com.zenrivio.commandService.CommandJobServiceBase;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.activation.ActivationManager;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.core.HeartBeatTask;
import com.ixsarix.core.SubscriptionCheckTask;
import com.ixsarix.core.UserUpdateTask;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.MessageUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

public class WSCommandJobService extends CommandJobServiceBase {
    private static String logTag = "CommandService";

    /**
     * Synchronous commands run on the calling thread, and asynchronous ones on TaskExecutor.
     * Either way each execution is bracketed by operationStart and operationEnded with these job
     * parameters. Null entries fail the instanceof test and are skipped.
     */
    public void runCommands(final Command[] commands, final JobParameters parameters) {
        for (Command cmd : commands) {
            if (cmd instanceof Command
                    && cmd instanceof WSBaseCommand) {
                final WSBaseCommand wsCommand = (WSBaseCommand) cmd;
                if (wsCommand != null) {
                    if (!wsCommand.shouldRunAsync()) {
                        operationStart(logTag, "runIncomingCommands");
                        wsCommand.execute();
                        operationEnded(logTag, "Command Execution", parameters);
                    } else {
                        TaskExecutor.execute(new TraceableRunnable("Command", "execute") {
                            @Override
                            public void run() {
                                operationStart(logTag, "runIncomingCommands");
                                wsCommand.execute();
                                operationEnded(logTag, "Command Execution", parameters);
                            }
                        });
                    }

                    // The tracking toast needs three things: config allows it, airplane mode reads
                    // as 0, and either activation asks for a notice or the network is roaming. It
                    // is shown for 15000.
                    if (wsCommand instanceof LocationCommand) {
                        Log2.debug(logTag, "Instance of tracking.");
                        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                        if ((WSConfigManager.shouldShowTrackingToast(this))
                                && (android.provider.Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0)) {
                            if (ActivationManager.shouldNotifyTracking(getApplicationContext())
                                    || (tm != null && tm.isNetworkRoaming())) {
                                Log2.debug(logTag, "Showing tracking toast.");
                                MessageUtils.showToastWithDuration(this, Constants.ToastID.USER_BEING_TRACKED, 15000);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean handleRequest(JobParameters parameters) {
        if (Log2.isLoggable(logTag, Log.DEBUG))
            Log2.debug(logTag, "MMSCOMMAND intent = " + QuaveVexJob.fromId(parameters.getJobId()).name() + parameters.getJobId());
        switch (QuaveVexJob.fromId(parameters.getJobId())) {
            case GET_LOCATION: {
                operationStart(logTag, "get location");
                Command lCommand = null;
                try {
                    lCommand = CommandFormatter.parseCommand(getApplicationContext(),
                            AppConfigStore.getInstance(this)
                                    .getLocationCommandString(), "");
                } catch (Exception e) {
                    Log2.error(logTag, "Error in parsing location command", e);
                }
                // If the stored location command fails to parse, nothing runs, but the operation
                // is still ended.
                if (lCommand != null) {
                    runCommands(new Command[]{lCommand}, parameters);
                }
                operationEnded(logTag, "Location", parameters);
                break;
            }
            case HANDLE_NEW_REQ: {
                operationStart(logTag, "handle new req");
                // Defaults to 1 command when the extra is absent.
                int cmds = parameters.getExtras().getInt(
                        QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(),
                        1);
                int index = 0;
                // The array is sized to the requested count. If the queue holds fewer, the tail
                // stays null and runCommands skips those entries. Example: 3 requested with 2
                // queued gives two commands and one null.
                Command[] filtered = new Command[cmds];
                while (cmds != 0) {
                    // The lock is taken per item, so other threads can add to the queue between
                    // removals.
                    synchronized (mExecuteCommandQueue) {
                        if (!mExecuteCommandQueue.isEmpty()) {
                            Command aCommand = mExecuteCommandQueue.remove();
                            filtered[index] = aCommand;
                            ++index;

                        }
                        // The count drops even when the queue was empty, so the loop always ends
                        // after the requested number of passes.
                        --cmds;
                    }
                }
                runCommands(filtered, parameters);
                operationEnded(logTag, "HANDLE_NEW_REQ", parameters);
                break;
            }
            // No operationEnded here. The task is given this service and the job parameters
            // instead.
            case ACTION_USER_UPDATE:
                operationStart(logTag, "user update");
                new UserUpdateTask(AppConfigStore.getInstance(this),
                        getApplicationContext(), this, parameters).execute();
                break;
            case CHECK_SUBSCRIPTION: {
                operationStart(logTag, "check sub");
                new SubscriptionCheckTask(AppConfigStore.getInstance(this),
                        getApplicationContext(), this, parameters).execute();

                break;
            }
            case START_HEART_BEAT: {
                operationStart(logTag, "Heart beat");
                // Legacy activation counts only while LEGACY_ACTIVATION_SUPPORT is enabled.
                boolean isActivated = AppConfigStore.getInstance(this).isActivated();
                if (ConfigManager.getInstance(this).getBooleanConfig(ConfigManager.Configuration
                        .LEGACY_ACTIVATION_SUPPORT)) {
                    isActivated = (isActivated || AppConfigStore.getInstance(this)
                            .isLegacyActivated());
                }
                if (isActivated) {
                    // The extra key must match the sender exactly. When absent, the ping is not
                    // forced.
                    boolean forcePing = parameters.getExtras().getBoolean("Force Heart Beat", false);
                    HeartBeatTask pingTask = new HeartBeatTask(getApplicationContext());
                    pingTask.forceHeartBeat = forcePing;
                    pingTask.execute();
                }

                operationEnded(logTag, "Heart beat", parameters);
                break;
            }
            default:
                break;
        }
        // Returns true for every job id, including ones that fall to default.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the system not to reschedule a job that it stopped.
        return false;
    }

}
