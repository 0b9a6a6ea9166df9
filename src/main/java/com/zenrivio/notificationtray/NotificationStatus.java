/*
 * Static checks of notification state through the system NotificationManager. One reports whether
 * a notification with a given id is currently showing, and the other reports whether a channel can
 * deliver. Neither keeps any state.
 */
package com.zenrivio.notificationtray;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

/**
 * Public api to get status of a notification
 *
 */
public class NotificationStatus {

    /**
     * Checks the status of a notification
     */
    @TargetApi(23)  
    public static boolean isNotificationActive(Context context, int mid) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications needs API 23. Only ids are compared, so a notification with the
        // matching id counts as active whatever its tag.
        StatusBarNotification[] statusbarnotifications = nm.getActiveNotifications();        
        for (StatusBarNotification statusbarnotification : statusbarnotifications) {
            if (statusbarnotification.getId() == mid) {                
                return true;
            }
        }
        
        return false;
    }

    /**
     * Checks the status of a channel
     */
    public static boolean isChannelEnabled(Context context, String channelId) {
        // The checks run in order. App-wide notifications off gives false. Before Android O there
        // are no channels, so the result is true. A null or empty id gives false. An id with no
        // channel created yet gives true. Otherwise the channel is enabled unless its importance
        // is IMPORTANCE_NONE.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        if (!TextUtils.isEmpty(channelId)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                return true;
            }
            return notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return false;
    }
}
