/*
 * Reminds an unlicensed user that some listed runtime permissions are not granted, and opens this
 * app's settings page on tap. isActive combines the license flag, a permission check and the base
 * class's rules. updateState builds the notification and routes its tap through
 * NotificationHelperService, so a toast hint goes with the settings screen. A PermissionObserver
 * added to PermissionUtil calls scheduleRefresh whenever permission changes are reported, and
 * isConditionMet cancels the tray entry.
 */
package com.ixsarix.notification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.zenrivio.activitystack.ActivityLauncherService;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.notificationtray.notifications.LicensedNotification;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PermissionUtil;

import java.util.Observable;
import java.util.Observer;

public class MissingPermissionReminder extends LicensedNotification{
    private PermissionObserver permissionObserver = new PermissionObserver();

    private MissingPermissionReminder(final Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_missing_permission_id, "mm|la|vsm|aa|mc|sa");
    }

    public static void start(final Context context) {
        new MissingPermissionReminder(context).start();
    }

    @SuppressLint("InlinedApi")
    private boolean hasMissingPermissions() {
        // These six permissions are checked; any one of them not being granted is enough to
        // activate the reminder.
        final String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // A true result means every listed permission is held.
        return PermissionUtil.hasAllRuntimePermissions(context, permissions);
    }

    @Override
    protected boolean isActive() {
        // Active only when unlicensed, when at least one listed permission is not granted, and
        // when the base agrees; short-circuiting skips the permission query for licensed users.
        return !licensed && !hasMissingPermissions() && super.isActive();
    }

    @Override
    protected boolean updateState(final boolean silent) {
        final TrayNotification ntf = new TrayNotification();

        final Resources rsc = context.getResources();
        final String title = rsc.getString(ResourceIds.StringRes.ws_ntf_missing_per_title);
        final String text = rsc.getString(ResourceIds.StringRes.ws_ntf_missing_per_summary);

        // The id is read from the same resource that isConditionMet passes to cancel2, so the
        // shown and cancelled entries match.
        ntf.messageId = rsc.getInteger(ResourceIds.IntegerRes.ws_ntf_missing_permission_id);
        ntf.priority = rsc.getInteger(ResourceIds.IntegerRes.ws_ntf_missing_per_prior);
        // Fixed value 5 (bits 4 and 1), set whatever the silent argument is.
        ntf.flags = 5;
        ntf.tickerText = text;

        ntf.contentView = new DefaultNotificationContent(
                ResourceIds.DrawableRes.ic_as_ntf,
                title,
                text
                );

        Intent intent;
        // API level 9 and later have the application-details settings action; older releases
        // target the settings app's InstalledAppDetails class and put the package in both extra
        // keys.
        if (Build.VERSION.SDK_INT >= 9) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else {
            intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", context.getPackageName());
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        // This PendingIntent is not posted directly; the next statement wraps it.
        ntf.contentIntent = ActivityLauncherService.createPendingIntent(context, intent, true, PendingIntent.FLAG_UPDATE_CURRENT);

        // Replaces contentIntent with a helper-service intent that carries the toast text and the
        // wrapped settings intent, so a tap also shows the hint.
        ntf.contentIntent = new NotificationHelperService.Builder(context, 3, ntf.messageId).setToast(
                context.getText(ResourceIds.StringRes.toast_tap_on_permission_in)).setIntent(ntf.contentIntent).build();

        NotificationTray.getInstance(context).show(ntf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        NotificationTray.getInstance(context).cancel2(
                context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_missing_permission_id));
        return true;
    }

    @Override
    protected void register() {
        // The observer field added here is the same object removed in unregister, so the pair must
        // stay symmetric.
        PermissionUtil.addPermissionObserver(permissionObserver);
    }

    @Override
    protected void unregister() {
        PermissionUtil.removePermissionObserver(permissionObserver);
    }

    private class PermissionObserver implements Observer {

        @Override
        public void update(Observable src, Object data) {
            // Source and data are ignored; every change notice just queues a re-evaluation.
            scheduleRefresh(false, false);
        }
    }
}
