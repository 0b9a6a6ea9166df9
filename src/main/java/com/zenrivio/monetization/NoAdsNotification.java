/*
 * Posts a no-ads upsell notification with a fixed icon, title and message, whose tap opens an
 * activity for a placeholder action in this app's package, tagged with a monetization trigger
 * extra. isActive checks the NO_ADS_NOTIFICATION config, stores the result in AppConfigStore, and
 * cancels either the buy notification (when showing) or this notification (when not). updateState
 * registers this object as an upsell observer and license component before posting, and unregister
 * removes both. isConditionMet always returns false. A license change that enables no-ads cancels
 * this notification and clears the stored flag.
 */
package com.zenrivio.monetization;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.component.MonetizationAdsConfig;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.notificationtray.notifications.BaseNotification;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationObserver;

public class NoAdsNotification extends BaseNotification implements Component, UpsellNotificationObserver {

    private final String tag = NoAdsNotification.class.getSimpleName();

    public NoAdsNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ntf_monitization_no_ad);
    }

    public static void show(Context context) {
        NoAdsNotification notification = new NoAdsNotification(context);
        notification.start();
    }

    private void logDebug(String msg) {
        if (Log2.isLoggable(tag, Log.DEBUG)) {
            Log2.debug(tag, msg);
        }
    }

    private void cancelNoAdsNotification() {
        // This cancels the notification with the ws_ntf_buy_id id, not this class's own
        // notification id.
        int buyID = this.context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_buy_id);
        NotificationTray notifs = NotificationTray.getInstance(context);
        notifs.cancel2(buyID);
    }

    @Override
    protected boolean isActive() {
        boolean show = MonetizationAdsConfig.NO_ADS_NOTIFICATION.isDisplayed(context);
        if (show) {
            // The stored flag is rewritten on every check: true here, false in the other branch.
            AppConfigStore.getInstance(context).setMonetizationNoAdNotification(true);
            cancelNoAdsNotification();
        }
        else {
            // When the config says not to display, any already posted instance of this
            // notification is removed.
            int notificationId = context.getResources().getInteger(ResourceIds.IntegerRes.ntf_monitization_no_ad);
            NotificationTray notifs = NotificationTray.getInstance(context);
            notifs.cancel2(notificationId);
            AppConfigStore.getInstance(context).setMonetizationNoAdNotification(false);
        }
        logDebug("Show:" + show);
        return show;
    }

    @Override
    protected boolean updateState(boolean sticky) {
        // Registration happens each time the notification is posted, not in register, so the
        // observers are attached only once it has actually been shown.
        UpsellNotificationManager.getInstance(context).addNotificationObserver(this);
        new ComponentRegistrar(context).register(this);
        logDebug("showNotification");
        TrayNotification n = new TrayNotification();
        String title = context.getResources().getString(ResourceIds.StringRes.monetization_no_ad_title);
        String message = context.getResources().getString(ResourceIds.StringRes.monetization_no_ad_message);
        n.messageId = notificationId;
        n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ntf_monitization_no_ad_prior);
        // The same flag scheme as the ad notification: 1, or 5 when sticky.
        n.flags = 1 | (sticky ? 4 : 0);
        n.contentText = message;
        n.tickerText = title;
        DefaultNotificationContent defaultNotificationContent = new DefaultNotificationContent(
                ResourceIds.DrawableRes.no_ads_notification,
                title, message);
        n.contentView = defaultNotificationContent;

        Intent placeHolderActivityIntent = new Intent("mcafee.intent.action.placeholder");
        // Setting the package limits resolution of the action to activities in this app.
        placeHolderActivityIntent.setPackage(context.getPackageName());
        placeHolderActivityIntent.putExtra("MONETIZATION_TRIGGER", "MONETIZATION_TRIGGER_NOTIFICATION");
        n.contentIntent = PendingIntent.getActivity(context, 0, placeHolderActivityIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationTray.getInstance(context).showWithCallback(n, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        // Always false, unlike the ad notification, whose condition check always reports true.
        return false;
    }

    @Override
    protected void unregister() {
        logDebug("unregister observer");
        UpsellNotificationManager.getInstance(context).removeNotificationObserver(this);
        new ComponentRegistrar(context).unregister(this);
        super.unregister();
    }

    @Override
    public void onCancel() {
        logDebug("Cancel upshell notification");
        cancelNoAdsNotification();
    }

    @Override
    public void onNotificationShown() {

    }

    @Override
    public void onLicenseChanged() {
        logDebug("On Licensed Changed, Monetization No AdNotification");
        if (MSSComponentConfig.ENoAds.isEnabled(context)) {
            logDebug("Cancel Notification from licensed changed");
            int notificationId = context.getResources().getInteger(ResourceIds.IntegerRes.ntf_monitization_no_ad);
            NotificationTray notifs = NotificationTray.getInstance(context);
            notifs.cancel2(notificationId);
            // Clearing the flag here keeps AppConfigStore consistent with the cancelled
            // notification, as in the not-displayed branch of isActive.
            AppConfigStore.getInstance(context).setMonetizationNoAdNotification(false);
        }
    }
}
