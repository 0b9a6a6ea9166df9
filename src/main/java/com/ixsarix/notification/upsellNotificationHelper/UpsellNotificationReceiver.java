package com.ixsarix.notification.upsellNotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the upsell alarm that UpsellNotificationManager sets.
 */
public class UpsellNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpsellNotificationManager.getInstance(context).onUpsellDue();
    }
}
