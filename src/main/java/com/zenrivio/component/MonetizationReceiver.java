/*
 * Handles two broadcasts. MONETIZATION_INITIALIZE shows the no-ads notification and runs
 * MonetizationInitTask. The notification action either loads the in-feed notification ad or
 * cancels its notification, depending on an integer extra.
 */
package com.zenrivio.component;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.ads.AdLoader;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.PostponableReceiver;
import com.zenrivio.monetization.MonetizationAdNotification;
import com.zenrivio.monetization.NoAdsNotification;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Receiver that runs the monetization initialization and loads or cancels
 * the ad notification.
 */
public class MonetizationReceiver extends PostponableReceiver
{

    private final String tag = MonetizationReceiver.class.getSimpleName();

    @Override
    protected void handleBroadcast(Context context, Intent intent)
    {
        if(Log2.isLoggable(tag, Log.DEBUG))
        {
            Log2.debug(tag, "MonetizationReceiver Called Tray Click");
        }

        // A null intent maps to an empty action, which matches neither branch.
        String action = (intent == null) ? "" : intent.getAction();

        if(QuaveVexIntents.MONETIZATION_INITIALIZE.toString().equals(action)) {

            NoAdsNotification.show(context);
            MonetizationInitTask task = new MonetizationInitTask(context);
            task.initialize();

        } else if(QuaveVexIntents.MONETIZATION_NOTIFICATION_RECEIVER.toString().equals(action)) {

            // 1 loads the ad and 2 cancels. A missing extra gives -1 and, like any other value,
            // does nothing.
            final int flag = intent.getIntExtra("MONETIZATION_RECEIVER_PARAM", -1);
            switch(flag)
            {
            case 1:
                loadAd(context);
                break;
            case 2:
                cancelNotification(context);
                break;
            }
        }
    }

    private void loadAd(Context context)
    {
        if(Log2.isLoggable(tag, Log.DEBUG))
        {
            Log2.debug(tag, "loading ad");
        }
        // Shows the notification and loads the ad only when ads are enabled, the config is loaded
        // and the IN_FEED_NOTIFICATION bit is set.
        boolean ok = MonetizationAdsConfig.IN_FEED_NOTIFICATION.isDisplayed(context);
        if(ok)
        {
            String adPlacementId = context.getString(R.string.ad_placement_id_notification);
            MonetizationAdNotification.show(context);
            AdLoader.getInstance().loadAds(context, adPlacementId, 3);
        }
    }

    private void cancelNotification(final Context context)
    {

        if(Log2.isLoggable(tag, Log.DEBUG))
        {
            Log2.debug(tag, "Cancel Monetization Notification");
        }
        // Cancels the tray notification whose id is held in an integer resource.
        int notification_id = context.getResources().getInteger(R.integer.ntf_monitization_ad);
        NotificationTray.getInstance(context)
                .cancel2(notification_id);
    }
}
