package com.zenrivio.activation;

import android.content.Context;

import com.zenrivio.wsstorage.StateManager;

/** The activation's one-time set-up before the first user update: the push registration is asked for. */
public final class ActivationInitializer {

    private ActivationInitializer() {
    }

    public static void initialize(Context context) {
        C2dmRegistration.register(context);
        StateManager.getInstance(context).setBooleanPref("ActivationInitialized", true);
    }
}
