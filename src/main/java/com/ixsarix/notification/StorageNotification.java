package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;

/**
 * Warns while less than a tenth of the internal storage is free: backups and snapshots need room.
 */
public final class StorageNotification extends WsNotification {

    private StorageNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_storage_id, "ws");
    }

    public static void start(Context context) {
        new StorageNotification(context).start();
    }

    @Override
    protected boolean isActive() {
        return Environment.getDataDirectory().getUsableSpace() * 10 < Environment.getDataDirectory().getTotalSpace() && super.isActive();
    }

    @Override
    protected boolean updateState(boolean merge) {
        TrayNotification n = new TrayNotification();
        n.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_storage_id);
        n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_storage_prior);
        n.flags = (merge ? 4 : 0) | 1;
        n.tickerText = context.getText(ResourceIds.StringRes.ws_ntf_storage_title);
        n.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ic_storage, n.tickerText,
                context.getText(ResourceIds.StringRes.ws_ntf_storage_summary));
        n.contentIntent = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(context).showWithCallback(n, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        NotificationTray.getInstance(context).cancel2(notificationId);
        return true;
    }
}
