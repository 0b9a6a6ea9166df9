package com.zenrivio.activation;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tells the activation screens, by a local broadcast ACTION_STATE, where the activation stands:
 * extra "state" is STATE_BRANDING_DONE (with "result", the branding's result) or
 * STATE_FINISHED (with "registered").
 */
public final class ActivationStateNotifier {
    public static final String ACTION_STATE = "com.zenrivio.activation.STATE";
    public static final int STATE_BRANDING_DONE = 1;
    public static final int STATE_FINISHED = 2;

    private static ActivationStateNotifier instance;

    private final Context context;

    private ActivationStateNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivationStateNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new ActivationStateNotifier(context);
        }
        return instance;
    }

    public void onSecondaryBrandingFinished(int result) {
        send(new Intent(ACTION_STATE).putExtra("state", STATE_BRANDING_DONE).putExtra("result", result));
    }

    public void onActivationFinished(boolean registered) {
        send(new Intent(ACTION_STATE).putExtra("state", STATE_FINISHED).putExtra("registered", registered));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
