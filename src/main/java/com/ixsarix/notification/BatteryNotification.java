package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;

/**
 * Warns while the battery is low and not charging: a device whose battery is flat can no longer be located.
 */
public final class BatteryNotification extends WsNotification {

    private BatteryNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_battery_id, "ws");
    }

    public static void start(Context context) {
        new BatteryNotification(context).start();
    }

    @Override
    protected boolean isActive() {
        return isBatteryLow(context) && super.isActive();
    }

    @Override
    protected boolean updateState(boolean merge) {
        TrayNotification n = new TrayNotification();
        n.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_battery_id);
        n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_battery_prior);
        n.flags = (merge ? 4 : 0) | 1;
        n.tickerText = context.getText(ResourceIds.StringRes.ws_ntf_battery_title);
        n.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ws_trial_free, n.tickerText,
                context.getText(ResourceIds.StringRes.ws_ntf_battery_summary));
        n.contentIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(context).showWithCallback(n, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        NotificationTray.getInstance(context).cancel2(notificationId);
        return true;
    }

    /** Below 15 percent and not charging (status 2), as the last battery broadcast tells. */
    private static boolean isBatteryLow(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra("status", -1) != 2
                && battery.getIntExtra("level", 100) * 100 < 15 * battery.getIntExtra("scale", 100);
    }
}
