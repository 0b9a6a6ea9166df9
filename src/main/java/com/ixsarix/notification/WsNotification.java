/*
 * Adds a user-registration requirement to LicensedNotification's activity check. Subclasses
 * calling super.isActive get both checks.
 */
package com.ixsarix.notification;

import android.content.Context;

import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.notificationtray.notifications.LicensedNotification;

public abstract class WsNotification extends LicensedNotification {

    public WsNotification(Context context, int notificationId, String productKey) {
        super(context, notificationId, productKey);
    }

    @Override
    protected boolean isActive() {
        // The inherited check runs first; the preference is read only when it passes.
        return super.isActive() && PreferenceUtils.getBoolean(context, "user_registered");
    }
}
