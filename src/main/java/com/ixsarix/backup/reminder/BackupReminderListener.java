package com.ixsarix.backup.reminder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;

/** Shows the backup reminder in the tray; it opens the backup pane. */
public class BackupReminderListener {
    private final Context context;

    public BackupReminderListener(Context context) {
        this.context = context.getApplicationContext();
    }

    public void onBackupDue() {
        TrayNotification n = new TrayNotification();
        n.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_backup_reminder_id);
        n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_backup_reminder_prior);
        n.flags = 1;
        n.tickerText = context.getText(ResourceIds.StringRes.ws_ntf_backup_reminder_title);
        n.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ic_reminder, n.tickerText,
                context.getText(ResourceIds.StringRes.ws_ntf_backup_reminder_summary));
        n.contentIntent = PendingIntent.getActivity(context, 0,
                new Intent("mcafee.intent.action.main.backup").setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(context).show(n);
    }
}
