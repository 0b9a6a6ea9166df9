/*
 * Posts a tray notification whose content is a rendered ad for the notification placement, driven
 * by the BaseNotification lifecycle. isActive allows it only when the loader holds a loaded ad for
 * that placement and the in-feed notification config is displayed. updateState builds the
 * TrayNotification with an AdViewProvider, which takes the ad only when the tray asks for the
 * view. While registered, it observes the AdStateObservable singleton and schedules a refresh
 * whenever an ad is loaded. As a license component, it cancels its notification when the no-ads
 * feature becomes enabled.
 */
package com.zenrivio.monetization;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.views.AdRenderer;
import com.zenrivio.admediation.views.AdViewFactory;
import com.zenrivio.ads.AdLoader;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.component.MonetizationAdsConfig;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.notificationtray.NotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.notificationtray.notifications.BaseNotification;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.widget.LinearLayout;
import com.zenrivio.wsstorage.MSSComponentConfig;

import java.util.Observable;
import java.util.Observer;

/**
 * Class for handling monetization notifications.
 */
public class MonetizationAdNotification extends BaseNotification implements Component {

    private final String tag = MonetizationAdNotification.class.getSimpleName();
    private String adPlacementId;

    public MonetizationAdNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ntf_monitization_ad);
        // Read once at construction; the same placement id is used for the loaded check, the
        // observer and takeAd, so all three refer to one ad slot.
        adPlacementId = context.getString(ResourceIds.StringRes.ad_placement_id_notification);
    }

    public static void show(Context context) {
        MonetizationAdNotification notification = new MonetizationAdNotification(context);
        notification.start();
    }

    @Override
    protected boolean isActive() {
        boolean showNotification = AdLoader.getInstance().isLoaded(adPlacementId) && MonetizationAdsConfig.IN_FEED_NOTIFICATION
                .isDisplayed(context);
        return showNotification;
    }

    @Override
    protected boolean updateState(boolean sticky) {

        if (Log2.isLoggable(tag, Log.DEBUG)) {
            Log2.debug(tag, "SHOW NOTIFICATION: " + sticky);
        }
        TrayNotification n = new TrayNotification();
        n.messageId = notificationId;
        n.priority = context.getResources().getInteger(
                ResourceIds.IntegerRes.ntf_monitization_ad_prior);
        // The base value is 1, and sticky adds 4, giving 5; non-sticky stays 1.
        n.flags = 1 | (sticky ? 4 : 0);
        AdViewProvider viewProvider = new AdViewProvider();
        n.contentView = viewProvider;
        n.isExclusion = true;
        Intent intent = new Intent();
        // FLAG_IMMUTABLE is needed because newer Android versions reject a PendingIntent created
        // without an explicit mutability flag.
        n.contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationTray.getInstance(context).showWithCallback(n, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {

        // Cancels any posted instance of this notification before the condition is reported met,
        // and always returns true.
        int notificationId = context.getResources().getInteger(ResourceIds.IntegerRes.ntf_monitization_ad);
        NotificationTray notifs = NotificationTray.getInstance(context);
        notifs.cancelNotification(notificationId, false);
        return true;
    }

    @Override
    protected void register() {
        ComponentRegistrar cr = new ComponentRegistrar(context);
        cr.register(this);
        // The observer is added here and removed in unregister, so the singleton stops calling
        // back, and stops holding this instance, once it is unregistered.
        AdStateObservable.getInstance().addObserver(adObserver);
        super.register();
    }

    @Override
    protected void unregister() {
        ComponentRegistrar cr = new ComponentRegistrar(context);
        cr.unregister(this);
        AdStateObservable.getInstance().deleteObserver(adObserver);
        super.unregister();
    }

    @Override
    public void onLicenseChanged() {
        if (Log2.isLoggable(tag, Log.DEBUG)) {
            Log2.debug(tag, "On Licensed Changed ");
        }
        // Only the enabled case acts; disabling no-ads does not repost the notification here.
        if (MSSComponentConfig.ENoAds.isEnabled(context)) {
            int notificationId = context.getResources().getInteger(ResourceIds.IntegerRes.ntf_monitization_ad);
            NotificationTray notifs = NotificationTray.getInstance(context);
            notifs.cancel2(notificationId);
        }
    }

    private Observer adObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if (Log2.isLoggable(tag, Log.DEBUG)) {
                Log2.debug(tag, "Observer called AdsService.getInstance().isAdsAvailable(adPlacementId) = " + AdLoader
                        .getInstance().isLoaded(adPlacementId));
            }
            // Reacts only when an ad is loaded for this placement, so a change that leaves nothing
            // loaded causes no refresh.
            if (AdLoader.getInstance().isLoaded(adPlacementId)) {
                scheduleRefresh(false, false);
            }
        }
    };

    private class AdViewProvider implements NotificationContent {

        private View adView;

        @Override
        public View createView(LayoutInflater inflater) {
            if (Log2.isLoggable(tag, Log.DEBUG)) {
                Log2.debug(tag, "On Create View");
            }

            // Inflated with no parent; the renderer receives the root view found inside it.
            adView = inflater.inflate(ResourceIds.LayoutRes.monetization_custom_layout, null);
            LinearLayout rootView = (LinearLayout) adView.findViewById(ResourceIds.IdRes.monetization_root_view);
            AdRenderer adRenderer = new AdViewFactory();
            // The ad is taken when the tray builds the view, not when updateState runs, so a view
            // created later gets whatever the loader holds at that moment.
            Ad ad = AdLoader.getInstance().takeAd(context, adPlacementId);
            adView = adRenderer.render(context, rootView, adView, (AdInfoImpl) ad, "1", null);
            return adView;
        }

        @Override
        public void onDismissed() {
        }
    }
}
