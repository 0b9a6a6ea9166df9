/*
 * Builds and sends a UU command that reports registration details: buddy contacts and phone number
 * while not yet activated, plus SIM serial, PIN, verified email and CSP client id. execute does
 * nothing unless an OperationRelay was supplied, and it tells that relay when the operation
 * starts. executeAfterServerResponds passes a UserUpdateCommand reply to that command's
 * handleResponse. With no commands it schedules a retry through scheduleUserUpdate, and in both
 * cases it reports the end to the relay. Retries use the job scheduler on API 26 and later and an
 * alarm on older versions.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alvavo.policy.PolicyManager;
import com.zenrivio.activation.ActivationInitializer;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.commandService.OperationRelay;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.core.services.SchedulerJobService;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.TimeUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

public class UserUpdateCommandTask extends ManagedTask {

    /**
     * When this is null, execute builds and sends nothing.
     */
    private OperationRelay commandListener;
    private RegPolicyManager registrationStore;
    private ConfigManager configManager;

    public UserUpdateCommandTask(Context context, OperationRelay operationStateListner) {
        super(context);
        commandListener = operationStateListner;
        configManager = ConfigManager.getInstance(this.context);

        registrationStore = RegPolicyManager.getInstance(this.context);
    }

    @Override
    public void execute() {
        Log2.debug("UserUpdateCommandTask", "UserUpdateCommandTask is starting .... ");
        if(commandListener != null) {
            commandListener.operationStart("UserUpdateCommandTask", "UserUpdateCommandTask is starting .... ");
            // Send UU command to server
            UserUpdateCommand command = (UserUpdateCommand) CommandManager
                    .getInstance(context).createCommand(Commands.UU.toString());
            // Activation initialization is skipped when StateManager already reports it done.
            if (!StateManager.getInstance(context).isActivationInitialized()) {
                ActivationInitializer.initialize(context);
            }

            // Buddy contact numbers and the phone number are sent only while the device is not yet
            // activated. The key 'sb' set to 1 marks an empty contact list.
            if (!registrationStore.isActivated()) {
                String sReqBudies =  registrationStore.getContactNumbers(true, false);
                Log2.debug("UserUpdateCommandTask", "sendActivationToServer, sending UU" );
                if( TextUtils.isEmpty(sReqBudies) ) {
                    command.setKeyValue("sb", "1");
                } else {
                    command.setKeyValue("b", sReqBudies);
                }

                if (!(TextUtils.isEmpty(registrationStore.getPhoneNumber()))
                        && configManager.isPhoneNumberSendingEnabled()) {
                    Log2.debug(
                            "UserUpdateCommandTask",
                            "Client sending phone number via UU command");
                    command.setKeyValue("vm",
                            registrationStore.getPhoneNumber());
                }
            }

            String thisPhoneSIM = CommonPhoneUtils
                    .getSimSerialNumber(context);
            // A SIM serial of two characters or fewer is treated as absent.
            if (!TextUtils.isEmpty(thisPhoneSIM)
                    && thisPhoneSIM.length() > 2) {
                command.setKeyValue("s", thisPhoneSIM);
            } else if (registrationStore.isActivated() || !registrationStore.isActivated() && (CommonPhoneUtils.isPhoneCapable(context))) {
                command.setKeyValue("s", "nosim");
            }

            // Only a PIN of exactly six characters is sent, and at the same time it is written
            // back with setPin(pin, true).
            if (!TextUtils.isEmpty(registrationStore.getUserPin())
                    && registrationStore.getUserPin().length() == 6) {
                command.setKeyValue("p",
                        registrationStore.getUserPin());
                registrationStore.setPin(registrationStore.getUserPin(),
                        true);
            }

            if (Log2.isLoggable("UserUpdateCommandTask", Log.DEBUG)) {
                Log2.debug("UserUpdateCommandTask","User email: " + registrationStore
                                .getUserEmail());
            }
            // The email is sent only after it has been verified, always together with 'fa' set to
            // 1.
            if (!TextUtils.isEmpty(registrationStore.getUserEmail())
                    && registrationStore.isEmailVerified()) {
                command.setKeyValue("e",
                        registrationStore.getUserEmail());
                command.setKeyValue("fa", "1");
            }

            // initDefaults supplies the CSP client id. An empty result adds no csp_id key.
            String cspClientId = PolicyManager.getInstance(context).initDefaults();
            if (!TextUtils.isEmpty(cspClientId)) {
                Log2.info("UserUpdateCommandTask",
                        "Sending CSP client ID in UU command: " + cspClientId);
                command.setKeyValue("csp_id", cspClientId);
            }

            Log2.debug("UserUpdateCommandTask","Sending command to server.....");
            if (Log2.isLoggable("UserUpdateCommandTask", Log.DEBUG)) {
                Log2.debug("UserUpdateCommandTask","Command = " + command);
            }
            manager.sendCommand(command, false);
        }
    }

    @Override
    public boolean executeAfterServerResponds(Context commandContext, String szServerResp,
            Command[] commands) {

        if (Log2.isLoggable("UserUpdateCommandTask", Log.DEBUG)) {
            Log2.debug("UserUpdateCommandTask","Reply from server = " + szServerResp);
        }

        // A non-empty list lets its first element handle the reply if it is a UserUpdateCommand. A
        // null or empty list schedules a retry instead. In either case the relay is then told that
        // the operation ended.
        if ((commands != null && commands.length > 0)) {
            if(commands[0] instanceof UserUpdateCommand) {
                ((UserUpdateCommand) commands[0]).handleResponse();
            }
        }
        else {
            scheduleUserUpdate();
        }
        commandListener.operationEnded("UserUpdateCommandTask", "UserUpdateCommandTask has ended.");
        return true;
    }

    public void scheduleUserUpdate() {
        // API 26 and later schedule through JobSchedulerHelper with interval, persist and priority
        // all set. Older versions set an alarm for SchedulerService. Both wait 60006 ms, which is
        // just over a minute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log2.debug("UserUpdateCommandTask",
                    "MMSCOMMAND " + QuaveVexJob.USER_UPDATE_TASK.name()
                            + " Scheduled at "
                            + TimeUtils.formatTriggerTime(context, 60006L));
            ScheduledTask.scheduleTaskWithOptions(context,
                    QuaveVexJob.USER_UPDATE_TASK.getId(),
                    SchedulerJobService.class, 60006L, true,
                    true, true);
        } else {
            scheduleIntentAfter(QuaveVexIntents.USER_UPDATE_TASK.getIntent(context), 60006L);
        }
    }
}
