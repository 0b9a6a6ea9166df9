package com.ixsarix.taskScheduler;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.zenrivio.commandService.OperationRelay;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.core.services.SchedulerJobService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.TimeUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * Sends the buy-subscription command. A retry is scheduled while the license type does not yet
 * match the requested subscription type.
 */
public class SendBSCommandTask extends ManagedTask {
    private OperationRelay commandService;
    private Command command;
    private long retryDelay = 300000L;
    private AppConfigStore subscriptionStore;
    private ConfigManager configManager;
    /**
     * Static and overwritten by every constructor, so all instances see the type of the most
     * recently built task.
     */
    public static int subscriptionType = 0;

    public SendBSCommandTask(Context context, OperationRelay commandService, Command command) {
        super(context);
        this.commandService = commandService;
        this.command = command;
        // The command's type value must be a decimal integer, or the constructor throws
        // NumberFormatException.
        subscriptionType = Integer.parseInt(command.getValue(BuySubscriptionCommand.Keys.type.toString()));
        this.subscriptionStore = AppConfigStore.getInstance(context);
        this.configManager = ConfigManager.getInstance(context);
    }

    @Override
    public void execute() {
        Log2.debug("SendBSCommandTask", "SendBSCommandTask is starting .... ");
        if (commandService != null) {
            commandService.operationStart("SendBSCommandTask", "SendBSCommandTask is starting .... " + command);
            if (Log2.isLoggable("SendBSCommandTask", Log.DEBUG)) {
                Log2.debug("SendBSCommandTask", "Command = " + command);

            }
            long licenseType = configManager.getInt(ConfigManager.Configuration.LICENSE_TYPE);
            // Type 0 with license not 4, or type 1 with license 4: the retry is scheduled before
            // sending, so a lost reply still leads to another attempt. Types other than 0 or 1 do
            // nothing.
            if ((subscriptionType == 0 && licenseType != 4L)
                    || (subscriptionType == 1 && licenseType == 4L)) {
                scheduleNext();
                Log2.debug("SendBSCommandTask", "Sending command via Alarm Manager");
                manager.sendCommand(command, false);
            } else if ((subscriptionType == 0 && licenseType == 4L)
                    || (subscriptionType == 1 && licenseType != 4L)) {
                // License already matches the type, so nothing is sent and the pending flag is
                // cleared.
                subscriptionStore.setResponsePendingFromMmsServer(false);
            }
        }
    }

    @Override
    public boolean executeAfterServerResponds(Context context, String reply, Command[] commands) {
        if (Log2.isLoggable("SendBSCommandTask", Log.DEBUG)) {
            Log2.debug("SendBSCommandTask", "Reply from server = " + reply);
        }

        // An empty reply fails without changing the pending flag.
        if ((TextUtils.isEmpty(reply))) {
            return false;
        }

        boolean success = false;
        // only the first BuySubscriptionCommand reply decides the outcome
        boolean subscriptionReplyHandled = false;

        if (commands != null)
            for (Command cmd : commands) {
                if (cmd != null) {
                    if (cmd instanceof WSBaseCommand) {
                        WSBaseCommand wsCommand = (WSBaseCommand) cmd;
                        wsCommand.handleResponse();

                    }
                    if (!subscriptionReplyHandled
                            && cmd instanceof BuySubscriptionCommand) {

                        String responseCode = cmd
                                .getValue(BuySubscriptionCommand.Keys.er
                                        .toString());
                        if (responseCode != null)
                            try {
                                int intValue = Integer.valueOf(responseCode)
                                        .intValue();
                                if (Log2.isLoggable(
                                        "SendBSCommandTask",
                                        Log.DEBUG))
                                    Log2.debug(
                                            "SendBSCommandTask",
                                            "BuySubscriptionCommand response in  -  value of reply string "
                                                    + intValue);

                                // er values 0 and 4 count as success. A non-numeric er is logged
                                // and treated as failure.
                                success = intValue == 0
                                        || 4 == intValue;
                                if (Log2.isLoggable(
                                        "SendBSCommandTask",
                                        Log.DEBUG))
                                    Log2.debug(
                                            "SendBSCommandTask",
                                            " success code - er = "
                                                    + responseCode);
                            } catch (Exception ex) {
                                if (Log2.isLoggable(
                                        "SendBSCommandTask",
                                        Log.ERROR))
                                    Log2.error(
                                            "SendBSCommandTask",
                                            "er = " + responseCode, ex);
                            }

                        // Set even when er is missing or unparsable, so later
                        // BuySubscriptionCommand entries are never checked.
                        subscriptionReplyHandled = true;
                    }
                }
            }

        // On failure the retry scheduled in execute stays in place, and only type 0 marks a reply
        // as pending. operationEnded is called only on success.
        if (!success) {
            Log2.debug("SendBSCommandTask", "Schedule after 5 minutes is starting .... ");
            if (subscriptionType == 0) {
                subscriptionStore.setResponsePendingFromMmsServer(true);
            }
            return false;
        }

        subscriptionStore.setResponsePendingFromMmsServer(false);
        commandService.operationEnded("SendBSCommandTask", "SendBSCommandTask ended");
        Log2.debug("SendBSCommandTask", "server responded with success for purchase -- -  returning ");
        return true;
    }

    public void scheduleNext() {
        Log2.debug("SendBSCommandTask", "start scheduleNextTask .... ");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log2.debug("SendBSCommandTask",
                    "MMSCOMMAND start scheduleNextTask for command SEND_BS_COMMAND at " + TimeUtils.formatTime(context, retryDelay + System.currentTimeMillis()));

            // retryDelay is 300,000 ms, which is 5 minutes.
            scheduleTaskWithOptions(context, QuaveVexJob.SEND_BS_COMMAND.getId(), SchedulerJobService.class, retryDelay, true, false, true);
        } else {

            scheduleIntentAfter(QuaveVexIntents.SEND_BS_COMMAND.toIntent(context), retryDelay);


        }
    }

}
