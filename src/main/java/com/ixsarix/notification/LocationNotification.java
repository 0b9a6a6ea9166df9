package com.ixsarix.notification;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.ixsarix.dataStorage.WSFeatureConfig;
import com.zenrivio.resources.ResourceIds;

/**
 * Asks for the location services while location tracking is licensed and every location provider is off.
 */
public final class LocationNotification extends TrayWsNotification {

    private LocationNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_location_id, ResourceIds.IntegerRes.ws_ntf_location_prior,
                ResourceIds.StringRes.ws_ntf_location_title, ResourceIds.StringRes.ws_ntf_location_summary,
                ResourceIds.DrawableRes.ic_location);
    }

    public static void start(Context context) {
        new LocationNotification(context).start();
    }

    @Override
    protected boolean holds() {
        return WSFeatureConfig.ETrack_Location.isEnabled(context) && isLocationOff(context);
    }

    @Override
    protected Intent getTapIntent() {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    private static boolean isLocationOff(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
