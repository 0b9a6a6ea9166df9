package com.ixsarix.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.resources.ResourceIds;

/**
 * Tells the user of a device without telephony (a Kindle, a tablet) that remote commands reach it only over the network, not by SMS.
 */
public final class KindleNotification extends TrayWsNotification {

    private KindleNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_kindle_id, ResourceIds.IntegerRes.ws_ntf_kindle_prior,
                ResourceIds.StringRes.ws_ntf_kindle_title, ResourceIds.StringRes.ws_ntf_kindle_summary,
                ResourceIds.DrawableRes.ws_trial_free);
    }

    public static void start(Context context) {
        new KindleNotification(context).start();
    }

    @Override
    protected boolean holds() {
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    protected Intent getTapIntent() {
        return QuaveVexIntents.SHOW_MISSING_DEVICE_ACTIVITY.getIntent(context);
    }
}
