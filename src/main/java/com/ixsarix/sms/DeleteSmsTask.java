package com.ixsarix.sms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

/** Deletes a command text from the inbox: the message with the intent's address and body. */
public class DeleteSmsTask extends Thread {

    private final Context context;
    private final Intent intent;

    public DeleteSmsTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        String address = intent.getStringExtra(Telephony.Sms.ADDRESS);
        String body = intent.getStringExtra(Telephony.Sms.BODY);
        if (address == null || body == null) {
            return;
        }
        try {
            context.getContentResolver().delete(Uri.parse("content://sms/inbox"),
                    Telephony.Sms.ADDRESS + "=? AND " + Telephony.Sms.BODY + "=?", new String[] { address, body });
        } catch (RuntimeException e) {
            // Only the default SMS app may write the inbox; the text then stays.
        }
    }
}
