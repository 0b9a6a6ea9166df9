package com.ixsarix.activation;

import android.content.Context;

import com.ixsarix.utils.CommonPhoneUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

/** The activation state, as the anti-theft code reads it. */
public class ActivationManager {

    /** A server granted a licence. */
    public static boolean isActivated(Context context) {
        return StateManager.getInstance(context).isActivated();
    }

    /** Activated, with the licence agreement accepted: the protection may run. */
    public static boolean isReady(Context context) {
        StateManager state = StateManager.getInstance(context);
        return state.isActivated() && state.isEulaAccepted();
    }

    /** Registration was started and is not finished. */
    public static boolean isActivationPending(Context context) {
        return !isActivated(context) && StateManager.getInstance(context).isRegistrationPending();
    }

    /** The user must be told when the device is being located (a legal requirement of the region). */
    public static boolean shouldNotifyTracking(Context context) {
        return ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.LEGAL_REQUIREMENT_FLAG);
    }

    public static boolean isNetworkAvailable(Context context) {
        return CommonPhoneUtils.isNetworkAvailable(context);
    }
}
