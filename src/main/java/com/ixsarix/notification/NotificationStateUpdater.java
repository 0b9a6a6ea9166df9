package com.ixsarix.notification;

import android.content.Context;

import com.zenrivio.notificationtray.NotificationTray;

/**
 * After an app was installed, replaced or removed (removed tells which), the tray notification,
 * which lists what the app asks the user to do, is drawn again.
 */
public final class NotificationStateUpdater {

    private NotificationStateUpdater() {
    }

    public static void update(Context context, boolean removed) {
        NotificationTray.getInstance(context).update();
    }

    /** At the component's start the tray is drawn again from the notifications it keeps. */
    public static void start(Context context) {
        update(context, false);
    }
}
