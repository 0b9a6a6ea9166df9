package com.zenrivio.activation;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * The activation's start and end: {@link #startActivation()} opens the activation screen while
 * the user is not registered, and {@link #finish()} ends the activation once the registration
 * is done. Neither grants a licence: that is the activation server's alone.
 */
public final class ActivationManager {
    private static ActivationManager instance;

    private final Context context;

    private ActivationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ActivationManager(context);
        }
        return instance;
    }

    public static void activate(Context context) {
        getInstance(context).startActivation();
    }

    /** Opens the activation screen, unless the user is registered already. */
    public void startActivation() {
        StateManager state = StateManager.getInstance(context);
        if (state.isRegistered()) {
            finish();
            return;
        }
        Log2.debug("ActivationManager", "starting the activation screen");
        Intent intent = GuideIntentFactory.createIntent(context, QuaveVexIntents.ACTIVATE_PHONE.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Ends the activation: it is no longer in progress, and the listeners hear it. */
    public void finish() {
        StateManager state = StateManager.getInstance(context);
        state.setRegistrationResumeRequired(false);
        ActivationStateNotifier.getInstance(context).onActivationFinished(state.isRegistered());
    }
}
