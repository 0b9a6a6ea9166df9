package com.ixsarix.taskScheduler;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.OperationRelay;
import com.zenrivio.commands.Commands;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CluCommand;
import com.ixsarix.core.services.SchedulerJobService;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * Sends the CLU command with the client version to the server. After the reply it reschedules
 * itself while CLU is enabled.
 */
public class ClientUpdateTask extends ManagedTask {
    private OperationRelay commandService;

    public ClientUpdateTask(Context context, OperationRelay commandService) {
        super(context);
        this.commandService = commandService;
    }

    @Override
    public void execute() {
        Log2.debug("ClientUpdateTask", "ClientUpdateTask is starting .... ");
        if (commandService != null) {
            commandService.operationStart("ClientUpdateTask", "ClientUpdateTask is starting .... ");
            CommandManager cm = CommandManager.getInstance(context);
            // The cast assumes CommandManager returns a CluCommand for Commands.CLU.
            CluCommand cluCommand = (CluCommand) cm.createCommand(Commands.CLU.toString());

            String clientVersion = CommonPhoneUtils.getClientVersion(context);
            cluCommand.setKeyValue(CluCommand.Keys.ver.toString(), clientVersion);
            ConfigManager config = ConfigManager.getInstance(context);
            // SIM presence is added, under the lower-cased key, only when camera capture or IoT
            // wearable info is configured.
            if (config.isCaptureCamera() || config.isIotWearableInfo()) {
                cluCommand.setKeyValue(CluCommand.Keys.m.toString().toLowerCase(), String.valueOf(config.isSimPresent()));
            }

            Log2.debug("ClientUpdateTask", "Sending command to server.....");
            if (Log2.isLoggable("ClientUpdateTask", Log.DEBUG)) {
                Log2.debug("ClientUpdateTask", "Command = " + cluCommand);
            }
            // The reply arrives in executeAfterServerResponds, which also calls operationEnded.
            manager.sendCommand(cluCommand, false);
        }
    }

    @Override
    public boolean executeAfterServerResponds(Context context, String reply, Command[] commands) {
        if (Log2.isLoggable("ClientUpdateTask", Log.DEBUG)) {
            Log2.debug("ClientUpdateTask", "Reply from server = " + reply);
        }

        if (commands != null && commands.length > 0) {
            if (commands[0] instanceof CluCommand) {
                ((CluCommand) commands[0]).handleResponse();
            }
        }

        // Reschedules even when the reply carried no commands. commandService is non-null here
        // because execute only sends when it is set.
        scheduleNext();
        commandService.operationEnded("ClientUpdateTask", "ClientUpdateTask ended");
        return true;
    }
    public void scheduleNext() {
        ConfigManager cm = ConfigManager.getInstance(context);

        // If the feature is disabled, don't reschedule the task
        if(cm.isEnabled(ConfigManager.Configuration.CLU_ENABLED)) {
            // The same configured interval is used for both the job and the intent path.
            long delay = cm.getLongConfig(ConfigManager.Configuration.CLIENT_UPDATE_INTERVAL);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                scheduleTaskWithOptions(context, QuaveVexJob.CLIENT_UPDATE_TASK.getId(), SchedulerJobService.class, delay, true, false, true);
            } else {
                scheduleIntentAfter(QuaveVexIntents.CLIENT_UPDATE_TASK.toIntent(context), delay);
            }
        }
    }
}
