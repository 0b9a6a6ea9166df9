/*
 * Shows a tray reminder asking the user to exempt this app from battery optimizations, and
 * withdraws it once the exemption exists. The LicensedNotification base drives the cycle: isActive
 * decides whether the reminder applies, updateState builds and shows it, and isConditionMet
 * cancels it. register and unregister bracket a receiver for power-save whitelist changes. That
 * receiver asks the base to re-evaluate through scheduleRefresh, so granting the exemption in
 * system settings is picked up while registered.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.notificationtray.notifications.LicensedNotification;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PermissionUtil;

public class IgnoreOptimizationReminder extends LicensedNotification{
    private static final String IGNORE_OPTMIZATION_REMINDER_TAG = "IgnoreOptmizationReminder";
    /**
     * Created with the instance so that registerReceiver and unregisterReceiver both get the same
     * receiver object.
     */
    private PowerSaveReceiver powerSaveReceiver = new PowerSaveReceiver();

    public IgnoreOptimizationReminder(Context context, int notificationId) {
        super(context, notificationId, "ws|vsm|aa");
    }

    public static void start(Context context){
        new IgnoreOptimizationReminder(context, ResourceIds.IntegerRes.ws_ntf_ignore_optimization_reminder_id).start();
    }

    @Override
    protected boolean isActive() {

        // An app that is already exempt never shows the reminder; otherwise the base class's own
        // conditions decide.
        if (!PermissionUtil.isIgnoringBatteryOptimizations(context)) {
            return super.isActive();
        }

        return false;
    }

    @Override
    protected boolean updateState(boolean silent) {
        if(Log2.isLoggable(IGNORE_OPTMIZATION_REMINDER_TAG, Log.DEBUG)) {
            Log2.debug(IGNORE_OPTMIZATION_REMINDER_TAG, "showNotification silent is " + silent);
        }

        TrayNotification ntf = new TrayNotification();
        CharSequence title = context.getText(ResourceIds.StringRes.ignore_optimization_ntf_title);
        CharSequence text = context.getText(ResourceIds.StringRes.ignore_optimization_ntf_summary);

        ntf.messageId = notificationId;
        ntf.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_ignore_optimizaiton_prior);
        // Bit 1 is always set and bit 4 is added only for silent updates, so silent gives 5 and
        // non-silent gives 1.
        ntf.flags = (silent ? 4 : 0) | 1;
        ntf.tickerText = title;
        ntf.contentText = text;
        ntf.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ic_activate_more_secure, title, text);

        Intent ignoreOptimizationIntent = new Intent();
        ignoreOptimizationIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package URI points the settings request at this app rather than at the general list.
        ignoreOptimizationIntent.setData(Uri.parse("package:" + context.getPackageName()));
        ignoreOptimizationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated updates reuse one PendingIntent
        // and refresh the intent it holds.
        ntf.contentIntent = PendingIntent.getActivity(context, 0, ignoreOptimizationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationTray.getInstance(context).showWithCallback(ntf, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        // Cancels by the id given to the constructor, with false as the second argument; returning
        // true reports the condition as handled.
        NotificationTray.getInstance(context).cancelNotification(notificationId, false);
        return true;
    }

    @Override
    protected void register() {
        super.register();
        IntentFilter filter = new IntentFilter();
        // Only this one action is listened for, and any broadcast carrying it triggers a refresh.
        filter.addAction("android.os.action.POWER_SAVE_WHITELIST_CHANGED");
        context.registerReceiver(powerSaveReceiver, filter);
    }

    @Override
    protected void unregister() {
        super.unregister();
        context.unregisterReceiver(powerSaveReceiver);
    }

    private class PowerSaveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are not read; any matching broadcast just queues a
            // re-evaluation.
            scheduleRefresh(false, true);
        }
    }

}
