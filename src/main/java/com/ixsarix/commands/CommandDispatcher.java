package com.ixsarix.commands;

import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.zenrivio.wsstorage.ConfigManager;


/** Sends the app's text messages: to a phone number, or to the server's number. */
public class CommandDispatcher {

    /** Sends the text to the number, in parts when it is long. The flags are the callers' and change nothing here. */
    public static void sendSms(String text, String number, Context context, boolean flag, boolean... more) {
        if (TextUtils.isEmpty(number) || text == null) {
            return;
        }
        SmsManager sms = SmsManager.getDefault();
        if (text.length() > 160) {
            sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null);
        } else {
            sms.sendTextMessage(number, null, text, null, null);
        }
    }

    /** Sends a command payload by text to the server's number. */
    public static void dispatch(String payload, String serverNumber, Context context, boolean flag) {
        sendSms(payload, serverNumber, context, flag);
    }

    /** Sends a log line, tagged, by text to the server's number. */
    public static void sendLog(String text, String tag, Context context, boolean flag) {
        sendSms(tag + text, ConfigManager.getInstance(context).getSettingValue(), context, flag);
    }
}
