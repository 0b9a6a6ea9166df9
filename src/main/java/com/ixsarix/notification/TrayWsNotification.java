package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;

/**
 * A WS notification that stands in the tray while the device is in the state it tells of; its subclasses give
 * that state, the screen a tap opens and their texts, priority and icon.
 */
abstract class TrayWsNotification extends WsNotification {
    private final int priorityRes;
    private final int titleRes;
    private final int summaryRes;
    private final int iconRes;

    TrayWsNotification(Context context, int idRes, int priorityRes, int titleRes, int summaryRes, int iconRes) {
        super(context, idRes, "ws");
        this.priorityRes = priorityRes;
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
        this.iconRes = iconRes;
    }

    /** Whether the device is in the state the notification tells of. */
    protected abstract boolean holds();

    /** The screen a tap on the notification opens. */
    protected abstract Intent getTapIntent();

    @Override
    protected boolean isActive() {
        return holds() && super.isActive();
    }

    @Override
    protected boolean updateState(boolean merge) {
        TrayNotification n = new TrayNotification();
        n.messageId = notificationId;
        n.priority = context.getResources().getInteger(priorityRes);
        n.flags = (merge ? 4 : 0) | 1;
        n.tickerText = context.getText(titleRes);
        n.contentView = new DefaultNotificationContent(iconRes, n.tickerText, context.getText(summaryRes));
        n.contentIntent = PendingIntent.getActivity(context, 0, getTapIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(context).showWithCallback(n, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        NotificationTray.getInstance(context).cancel2(notificationId);
        return true;
    }
}
