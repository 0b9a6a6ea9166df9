package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;

import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.QuaveVexIntents;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;

/**
 * Asks the user to turn on the device administrator, without which the app can be removed and the device can be neither locked nor wiped.
 */
public final class ProtectionNotification extends WsNotification {

    private ProtectionNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_protection_id, "ws");
    }

    public static void start(Context context) {
        new ProtectionNotification(context).start();
    }

    @Override
    protected boolean isActive() {
        return !DeviceManager.getInstance(context).isAdminActive() && super.isActive();
    }

    @Override
    protected boolean updateState(boolean merge) {
        TrayNotification n = new TrayNotification();
        n.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_protection_id);
        n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_protection_prior);
        n.flags = (merge ? 4 : 0) | 1;
        n.tickerText = context.getText(ResourceIds.StringRes.ws_ntf_protection_title);
        n.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ws_lock, n.tickerText,
                context.getText(ResourceIds.StringRes.ws_ntf_protection_summary));
        n.contentIntent = PendingIntent.getActivity(context, 0, QuaveVexIntents.SHOW_MISSING_DEVICE_ACTIVITY.getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(context).showWithCallback(n, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        NotificationTray.getInstance(context).cancel2(notificationId);
        return true;
    }
}
