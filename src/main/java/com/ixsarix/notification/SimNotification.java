package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;

import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;

/**
 * Tells the user that a SIM card other than the owner's is in the device (the SIM check found no match).
 */
public final class SimNotification extends WsNotification {

    private SimNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_sim_id, "ws");
    }

    public static void start(Context context) {
        new SimNotification(context).start();
    }

    @Override
    protected boolean isActive() {
        return AppConfigStore.getInstance(context).isSimNotMatch() && super.isActive();
    }

    @Override
    protected boolean updateState(boolean merge) {
        TrayNotification n = new TrayNotification();
        n.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_sim_id);
        n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_sim_prior);
        n.flags = (merge ? 4 : 0) | 1;
        n.tickerText = context.getText(ResourceIds.StringRes.ws_ntf_sim_title);
        n.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ws_lock, n.tickerText,
                context.getText(ResourceIds.StringRes.ws_ntf_sim_summary));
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
