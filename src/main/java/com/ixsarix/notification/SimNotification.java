package com.ixsarix.notification;

import android.content.Context;
import android.content.Intent;

import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.resources.ResourceIds;

/**
 * Tells the user that a SIM card other than the owner's is in the device (the SIM check found no match).
 */
public final class SimNotification extends TrayWsNotification {

    private SimNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_sim_id, ResourceIds.IntegerRes.ws_ntf_sim_prior,
                ResourceIds.StringRes.ws_ntf_sim_title, ResourceIds.StringRes.ws_ntf_sim_summary,
                ResourceIds.DrawableRes.ws_lock);
    }

    public static void start(Context context) {
        new SimNotification(context).start();
    }

    @Override
    protected boolean holds() {
        return AppConfigStore.getInstance(context).isSimNotMatch();
    }

    @Override
    protected Intent getTapIntent() {
        return QuaveVexIntents.SHOW_MISSING_DEVICE_ACTIVITY.getIntent(context);
    }
}
