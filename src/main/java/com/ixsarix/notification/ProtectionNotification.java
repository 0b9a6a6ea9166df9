package com.ixsarix.notification;

import android.content.Context;
import android.content.Intent;

import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.resources.ResourceIds;

/**
 * Asks the user to turn on the device administrator, without which the app can be removed and the device can be neither locked nor wiped.
 */
public final class ProtectionNotification extends TrayWsNotification {

    private ProtectionNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_protection_id, ResourceIds.IntegerRes.ws_ntf_protection_prior,
                ResourceIds.StringRes.ws_ntf_protection_title, ResourceIds.StringRes.ws_ntf_protection_summary,
                ResourceIds.DrawableRes.ws_lock);
    }

    public static void start(Context context) {
        new ProtectionNotification(context).start();
    }

    @Override
    protected boolean holds() {
        return !DeviceManager.getInstance(context).isAdminActive();
    }

    @Override
    protected Intent getTapIntent() {
        return QuaveVexIntents.SHOW_MISSING_DEVICE_ACTIVITY.getIntent(context);
    }
}
