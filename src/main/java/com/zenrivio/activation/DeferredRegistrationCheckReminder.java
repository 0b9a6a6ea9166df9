package com.zenrivio.activation;

import android.content.Context;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.wsstorage.StateManager;

/**
 * Runs when the deferred registration's days are over: a user who has not registered yet is
 * taken to the activation.
 */
public class DeferredRegistrationCheckReminder implements ScheduleReminder {
    private static final long serialVersionUID = 1L;

    @Override
    public void remind(Context context, int postponedCount, ScheduleCallback callback) {
        if (!StateManager.getInstance(context).isRegistered()) {
            ActivationManager.getInstance(context).startActivation();
        }
        callback.complete();
    }
}
