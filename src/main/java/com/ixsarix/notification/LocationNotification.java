package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.ixsarix.dataStorage.WSFeatureConfig;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;

/**
 * Asks for the location services while location tracking is licensed and every location provider is off.
 */
public final class LocationNotification extends WsNotification {

    private LocationNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_location_id, "ws");
    }

    public static void start(Context context) {
        new LocationNotification(context).start();
    }

    @Override
    protected boolean isActive() {
        return WSFeatureConfig.ETrack_Location.isEnabled(context) && isLocationOff(context) && super.isActive();
    }

    @Override
    protected boolean updateState(boolean merge) {
        TrayNotification n = new TrayNotification();
        n.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_location_id);
        n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_location_prior);
        n.flags = (merge ? 4 : 0) | 1;
        n.tickerText = context.getText(ResourceIds.StringRes.ws_ntf_location_title);
        n.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ic_location, n.tickerText,
                context.getText(ResourceIds.StringRes.ws_ntf_location_summary));
        n.contentIntent = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(context).showWithCallback(n, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        NotificationTray.getInstance(context).cancel2(notificationId);
        return true;
    }

    private static boolean isLocationOff(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
