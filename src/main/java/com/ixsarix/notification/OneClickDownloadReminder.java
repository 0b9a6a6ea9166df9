/*
 * Shows a one-click download reminder while the subscription has not expired, the feature is
 * enabled in configuration and the one-click state equals 2. It is a BaseNotification that also
 * listens for license changes through ComponentRegistrar and for changes to the
 * OneClickDownloadState observable. Either event calls scheduleRefresh so that isActive is checked
 * again. updateState posts the notification and then calls clearUserCancel for its id, and
 * isConditionMet cancels it.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.zenrivio.activation.fragments.OneClickDownloadState;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.notificationtray.notifications.BaseNotification;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;

import java.util.Observable;
import java.util.Observer;

public class OneClickDownloadReminder extends BaseNotification implements Component, Observer
{
    private OneClickDownloadReminder (Context context)
    {
        super(context, ResourceIds.IntegerRes.ws_ntf_one_click_download_id);
    }

    public static void start(Context context)
    {
        new OneClickDownloadReminder(context).start();
    }

    @Override
    protected boolean isActive()
    {
        boolean ret;
        Log2.debug("OneClickDownloadReminder", "updateVisibility");

        long expiryDate = new ComponentRegistrar(context).getSubscriptionExpiryTime();
        long currentDate = System.currentTimeMillis();

        int state = OneClickDownloadState.getInstance(context).getState();
        // ret gathers the reasons to stay hidden: feature off, state not 2, or expiry not in the
        // future. For example, an expiry of 1000 ms with a current time of 1000 ms gives 0, which
        // counts as expired.
        ret = !ConfigManager.getInstance(context).getBooleanConfig(Configuration.ONECLICK_DOWNLOAD_ENABLED)
                || state != 2
                || (expiryDate - currentDate <= 0);
        // Shows only when none of those reasons hold and the base also allows it.
        return !ret && super.isActive();
    }

    @Override
    protected boolean updateState(final boolean silent)
    {
        TrayNotification ntf = new TrayNotification();
        Resources rsc = context.getResources();

        Log2.debug("OneClickDownloadReminder", "showNotification");

        CharSequence title = context.getText(ResourceIds.StringRes.one_click_banner_ntf_title);
        CharSequence text = context.getText(ResourceIds.StringRes.one_click_ntf_summary);

        ntf.messageId = rsc.getInteger(ResourceIds.IntegerRes.ws_ntf_one_click_download_id);
        ntf.priority = rsc.getInteger(ResourceIds.IntegerRes.ws_ntf_one_click_download_prior);
        // Silent gives 5, non-silent gives 1.
        ntf.flags = (silent ? 4 : 0) | 1;
        ntf.tickerText = title;
        ntf.contentText = text;
        ntf.contentView = new DefaultNotificationContent(
                ResourceIds.DrawableRes.ic_protectmore,
                title,
                text
                );

        Intent intent = GuideIntentFactory.createIntent(context, "mcafee.intent.action.ixsarix.oneclickdownload");
        // The extra is added before getActivity so it is part of the intent that
        // FLAG_UPDATE_CURRENT stores.
        intent.putExtra("mcafee.intent.action.ixsarix.oneclickdownload_extra_trigger", 1);
        ntf.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationTray tray = NotificationTray.getInstance(context);
        tray.showWithCallback(ntf,weakSelf);
        // Called right after showing, with the same message id, so it acts on the entry just
        // posted.
        tray.clearUserCancel(ntf.messageId);
        return true;
    }

    @Override
    protected boolean isConditionMet()
    {
        Log2.debug("OneClickDownloadReminder", "cancelNotification");
        // Passes true as the second argument, where IgnoreOptimizationReminder passes false.
        NotificationTray.getInstance(context).cancelNotification(
                context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_one_click_download_id), true);
        return true;
    }

    @Override
    protected void register() {
        super.register();

        Log2.debug("OneClickDownloadReminder", "registerObserver");
        // A fresh ComponentRegistrar is built for each call; unregister builds another and passes
        // this same listener.
        new ComponentRegistrar(context).registerLicenseObserver(this);

        OneClickDownloadState state = OneClickDownloadState.getInstance(context);
        // The shared state singleton holds a reference to this instance until unregister deletes
        // it.
        state.addObserver(this);
    }

    @Override
    protected void unregister() {
        super.unregister();

        Log2.debug("OneClickDownloadReminder", "unregisterObserver");
        new ComponentRegistrar(context).unregisterLicenseObserver(this);

        OneClickDownloadState state = OneClickDownloadState.getInstance(context);
        state.deleteObserver(this);
    }


    @Override
    public void onLicenseChanged() {
        Log2.debug("OneClickDownloadReminder", "onLicenseChanged");
        // License changes and state changes both queue a refresh with the arguments true, false.
        scheduleRefresh(true, false);
    }

    @Override
    public void update(Observable observable, Object data) {
        scheduleRefresh(true, false);
    }
}
