package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

/** The virus scan's tray messages: tickers and the notification of the threats found. */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    public static void showNotification(Context context, int priority, CharSequence text) {
        NotificationTray.getInstance(context).addTicker(priority, text);
    }

    /** Shows the threat count, with a ticker unless quiet; cancels the notification when none is left. */
    public static void updateThreatNotification(Context context, boolean quiet) {
        VsmThreatMgr mgr = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
        int count = mgr == null ? 0 : mgr.getCount();
        if (count <= 0) {
            cancelThreatNotification(context);
            return;
        }
        String text = context.getString(R.string.ntf_helper_threats_found, count);
        TrayNotification notice = new TrayNotification();
        notice.messageId = context.getResources().getInteger(R.integer.ntf_helper_threat_id);
        notice.priority = context.getResources().getInteger(R.integer.ntf_helper_threat_priority);
        notice.flags = quiet ? 4 : 0;
        notice.tickerText = text;
        notice.contentView = new DefaultNotificationContent(R.drawable.ntf_helper_threat,
                context.getText(R.string.ntf_helper_threats_title), text);
        NotificationTray.getInstance(context).show(notice);
    }

    public static void updateNotification(Context context, boolean quiet) {
        updateThreatNotification(context, quiet);
    }

    public static void cancelThreatNotification(Context context) {
        NotificationTray.getInstance(context).cancel2(context.getResources().getInteger(R.integer.ntf_helper_threat_id));
    }

    public static void removeNotification(Context context) {
        cancelThreatNotification(context);
    }
}
