package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.commands.WSCommandParser;
import com.ixsarix.core.CommandQueue;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.zenrivio.commandService.CommandServiceBase;
import com.zenrivio.exceptions.SMSCommandException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles the received texts and the SIM and connection changes that the system receiver hands on
 * (SMSAndConnectionJobService does the same from Android O on). A text that holds commands of the
 * app has them run here, on this service's worker, and is then deleted from the inbox.
 */
public class SMSAndConnectionService extends CommandServiceBase {

    private static final String TAG = "SMSAndConnectionService";

    @Override
    protected void handleRequest(Intent intent) {
        operationStart(TAG, intent.getAction());
        handle(this, intent);
        operationEnded(TAG, intent.getAction());
    }

    public static void handle(Context context, Intent intent) {
        QuaveVexIntents action = QuaveVexIntents.fromAction(intent.getAction());
        final Context appContext = context.getApplicationContext();
        if (action == QuaveVexIntents.SYS_SMS_RECEIVED) {
            handleSms(appContext, intent);
        } else if (action == QuaveVexIntents.CONNECTIVITY_CHANGE) {
            // The network is back: the commands queued while it was away are sent.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    CommandQueue.getInstance(appContext).flushAcked();
                }
            });
        } else if (action == QuaveVexIntents.ACTION_SIM_STATE_CHANGED) {
            checkSim(appContext);
        }
    }

    /**
     * A ready SIM that the owner has not unlocked the device with is a changed SIM: its time is kept, the server hears
     * of it (AuthSIM, once the network is there) and, with the SIM lock feature, the device locks (reason 4). The
     * first SIM that the activated app sees is the owner's.
     */
    private static void checkSim(Context context) {
        AppConfigStore store = AppConfigStore.getInstance(context);
        String simId = CommonPhoneUtils.getSimId(context);
        if (!CommonPhoneUtils.isSimReady(context) || !store.isActivated() || store.isSafeSimCheckDisabled()
                || store.isSafeSim(simId)) {
            return;
        }
        if (!store.hasSafeSims()) {
            store.addSafeSim(simId);
            return;
        }
        Log2.debug(TAG, "SIM changed");
        store.setUnsafeSimInsertedTime(System.currentTimeMillis());
        CommandWrapper.sendAuthSim(context, false, TextUtils.isEmpty(store.getPhoneNumber()), false, null);
        if (WSFeatureConfig.ELock_Sim.isEnabled(context)) {
            CommandWrapper.lockPhoneWithStoredCommand(context, true, 4);
        }
    }

    private static void handleSms(Context context, Intent intent) {
        // The parts of a long text come as several messages from one sender.
        Map<String, StringBuilder> texts = new LinkedHashMap<String, StringBuilder>();
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        for (SmsMessage message : messages) {
            if (message == null || message.getOriginatingAddress() == null) {
                continue;
            }
            StringBuilder text = texts.get(message.getOriginatingAddress());
            if (text == null) {
                texts.put(message.getOriginatingAddress(), text = new StringBuilder());
            }
            text.append(message.getMessageBody());
        }
        for (Map.Entry<String, StringBuilder> text : texts.entrySet()) {
            String body = text.getValue().toString();
            try {
                Command[] commands = WSCommandParser.parseCommands2(context, body, text.getKey(), true);
                if (commands == null) {
                    continue;
                }
                for (Command command : commands) {
                    command.execute();
                }
                context.sendBroadcast(QuaveVexIntents.DEL_SMS.getIntent(context)
                        .putExtra(Telephony.Sms.ADDRESS, text.getKey()).putExtra(Telephony.Sms.BODY, body));
            } catch (SMSCommandException e) {
                Log2.debug(TAG, "Text command refused, code " + e.getErrorCode());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
