package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ixsarix.utils.QuaveVexIntents;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;

/**
 * Tells the user of a device without telephony (a Kindle, a tablet) that remote commands reach it only over the network, not by SMS.
 */
public final class KindleNotification extends WsNotification {

    private KindleNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_kindle_id, "ws");
    }

    public static void start(Context context) {
        new KindleNotification(context).start();
    }

    @Override
    protected boolean isActive() {
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && super.isActive();
    }

    @Override
    protected boolean updateState(boolean merge) {
        TrayNotification n = new TrayNotification();
        n.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_kindle_id);
        n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_kindle_prior);
        n.flags = (merge ? 4 : 0) | 1;
        n.tickerText = context.getText(ResourceIds.StringRes.ws_ntf_kindle_title);
        n.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ws_trial_free, n.tickerText,
                context.getText(ResourceIds.StringRes.ws_ntf_kindle_summary));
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
