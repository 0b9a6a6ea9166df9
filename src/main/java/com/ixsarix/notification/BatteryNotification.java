package com.ixsarix.notification;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenrivio.resources.ResourceIds;

/**
 * Warns while the battery is low and not charging: a device whose battery is flat can no longer be located.
 */
public final class BatteryNotification extends TrayWsNotification {

    private BatteryNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_battery_id, ResourceIds.IntegerRes.ws_ntf_battery_prior,
                ResourceIds.StringRes.ws_ntf_battery_title, ResourceIds.StringRes.ws_ntf_battery_summary,
                ResourceIds.DrawableRes.ws_trial_free);
    }

    public static void start(Context context) {
        new BatteryNotification(context).start();
    }

    @Override
    protected boolean holds() {
        return isBatteryLow(context);
    }

    @Override
    protected Intent getTapIntent() {
        return new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
    }

    /** Below 15 percent and not charging (status 2), as the last battery broadcast tells. */
    private static boolean isBatteryLow(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra("status", -1) != 2
                && battery.getIntExtra("level", 100) * 100 < 15 * battery.getIntExtra("scale", 100);
    }
}
