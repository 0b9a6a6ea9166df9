package com.zenrivio.notificationtray.notifications;

/**
 * Told by the notification tray what happened to a notification it shows (operation 0: the user
 * dismissed it).
 */
public interface NotificationCallback {
    void onNotificationChanged(int operation, int id);
}
