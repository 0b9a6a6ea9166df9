package com.zenrivio.reminder.reject;

import android.content.Context;

/**
 * Follows the incoming calls the call-state monitor lets ring while it is started: it keeps the
 * number of the last one, and forgets it when stopped.
 */
public class CallRejectReminder {
    private boolean started = false;
    private String lastNumber = null;

    public CallRejectReminder(Context context) {
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
        lastNumber = null;
    }

    public synchronized void onIncomingCall(String number) {
        if (started) {
            lastNumber = number;
        }
    }
}
