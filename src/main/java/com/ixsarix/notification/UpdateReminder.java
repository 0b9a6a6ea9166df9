/*
 * Posts a tray notification asking the user to update the app, and tapping it opens a URL read
 * from AppConfigStore. An instance is created only when CLU is enabled in config. It is active
 * only for a registered user whose CLU-updated flag is still unset. Licence changes from
 * ComponentRegistrar and changes to the "CLUUpdatedFlag" preference both schedule a refresh, so
 * the notification follows the current state.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.notificationtray.notifications.BaseNotification;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;

public class UpdateReminder extends BaseNotification implements SharedPreferences.OnSharedPreferenceChangeListener,
        Component {
    private UpdateReminder(Context context) {
        // Extends BaseNotification directly rather than WsNotification, so the user_registered
        // check is repeated in isActive below.
        super(context, ResourceIds.IntegerRes.ws_ntf_update_id);
    }

    /**
     * The config gate is checked only here, at creation; when it is off, nothing is built or
     * registered.
     */
    public static void checkAndShow(Context context) {
        if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)) {
            new UpdateReminder(context).start();
        }
    }

    @Override
    protected boolean isActive() {
        // The cheap preference and flag checks come first, and super.isActive runs only when both
        // pass.
        return PreferenceUtils.getBoolean(context, "user_registered")
                && !AppConfigStore.getInstance(context).isCluUpdatedFlag() && super.isActive();
    }

    @Override
    protected boolean updateState(boolean merge) {
        TrayNotification n = new TrayNotification();
        n.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_update_id);
        n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_update_prior);
        // Evaluates to 5 when merging and to 1 otherwise.
        n.flags =
                (merge ? 4 : 0) | 1;
        n.tickerText = context.getText(ResourceIds.StringRes.ws_acenter_warning_update_app_main);
        n.contentView =
                new DefaultNotificationContent(ResourceIds.DrawableRes.ws_install_upa, context
                        .getText(ResourceIds.StringRes.ws_acenter_warning_update_app_main), context.getText(
                        ResourceIds.StringRes.ws_acenter_warning_update_app_sub));
        // The URL is read each time updateState runs. FLAG_UPDATE_CURRENT makes a refresh put the
        // current URL into an existing matching PendingIntent.
        n.contentIntent =
                PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW).setData(Uri
                        .parse(AppConfigStore.getInstance(context).getCluUpdatedUrl())),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // Reads the URL a second time, only for the debug log, and only when debug logging is
        // enabled for this tag.
        if (Log2.isLoggable("UpdateReminder", Log.DEBUG)) {
            Log2.debug("UpdateReminder", AppConfigStore.getInstance(context).getCluUpdatedUrl());
        }
        NotificationTray.getInstance(context).showWithCallback(n, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        // Cancels the entry by the same id that updateState posts under; always returns true.
        NotificationTray.getInstance(context).cancel2(context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_update_id));
        return true;
    }

    @Override
    protected void register() {
        super.register();
        // A new registrar is created on each call; unregister undoes this with a fresh registrar
        // passing the same instance.
        new ComponentRegistrar(context).register(this);
        SharedPreferences prefs = context.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void unregister() {
        super.unregister();
        new ComponentRegistrar(context).unregister(this);
        SharedPreferences prefs = context.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onLicenseChanged() {
        // Any licence change only schedules a refresh; isActive then decides whether the
        // notification still applies.
        scheduleRefresh(false, false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only this key triggers a refresh; other keys written to the file are ignored.
        if (key.equals("CLUUpdatedFlag")) {
            scheduleRefresh(false, false);
        }
    }
}
