/*
 * Describes an Android notification channel (id, localized name and description, importance) and
 * converts it to a platform NotificationChannel. Two factories read string resources from the
 * context. One builds the "default" channel that NotificationTray posts its icon to, and the other
 * builds a "sticky" channel; both use IMPORTANCE_LOW. Fields are never changed after construction,
 * and copy or clone returns a new object with the same values.
 */
package com.zenrivio.notificationtray;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.resources.ResourceIds;

/**
 * NotificationChannel exists only from API 26, so this class is meant for Android O and later,
 * which is where NotificationTray calls it.
 */
@TargetApi(26)
public class TrayChannel implements Cloneable {
    private String channelId;
    private String name;
    private String description;
    private int importance;

    private static final int appDescriptionRes = ResourceIds.StringRes.notification_channel_description_app;
    public static final int stickyDescriptionRes = ResourceIds.StringRes.notification_channel_description_sticky;
    private static final int messagingDescriptionRes = ResourceIds.StringRes.notification_channel_description_messaging;

    private static final int appNameRes = ResourceIds.StringRes.notification_channel_name_app;
    private static final int stickyNameRes = ResourceIds.StringRes.notification_channel_name_sticky;
    private static final int messagingNameRes = ResourceIds.StringRes.notification_channel_name_messaging;

    private static final String tag = TrayChannel.class.getSimpleName();

    /**
     * Private, so instances come only from the factories and from copy.
     */
    private TrayChannel(String cId, String n, String desc, int imp) {
        channelId = cId;
        name = n;
        description = desc;
        importance = imp;
    }

    /**
     * The "default" id must match the channel id that NotificationTray passes to
     * NotificationCompat.Builder, so its icon lands on the channel created here.
     */
    public static TrayChannel createAppChannel(Context context) {
        if (Log2.isLoggable(tag, Log.DEBUG)) {
            Log2.debug(tag, "App notification channel requested");
        }

        String description = context.getString(appDescriptionRes);
        String name = context.getString(appNameRes);

        return new TrayChannel(
                "default",
                name,
                description,
                NotificationManager.IMPORTANCE_LOW
                );
    }

    /**
     * Same structure as the app channel, but with the sticky name and description resources and
     * the "sticky" id.
     */
    public static TrayChannel createStickyChannel(Context context) {
        if (Log2.isLoggable(tag, Log.DEBUG)) {
            Log2.debug(tag, "Sticky notification channel requested");
        }

        String description = context.getString(stickyDescriptionRes);
        String name = context.getString(stickyNameRes);

        return new TrayChannel(
                "sticky",
                name,
                description,
                NotificationManager.IMPORTANCE_LOW
        );
    }

    public NotificationChannel toNotificationChannel() {
        // Constructing a NotificationChannel does not register it. The caller passes the result to
        // NotificationManager.createNotificationChannel.
        NotificationChannel notificationChannel =  new NotificationChannel(channelId, name, importance);
        notificationChannel.setDescription(description);

        return notificationChannel;
    }
    
    public TrayChannel copy() {
        return new TrayChannel(channelId, name, description, importance);
    }

    public String getId() {
        return channelId;
    }

    /**
     * Returns copy() instead of calling super.clone, so no CloneNotSupportedException can arise.
     */
    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        // Importance is printed in hex; IMPORTANCE_LOW, which is 2, shows as 2.
        return builder.append("Channel { mid = ").append(channelId).append(", Description = ").append(description)
                .append(", Priority = ").append(Integer.toHexString(importance)).append(" }").toString();
    }
}
