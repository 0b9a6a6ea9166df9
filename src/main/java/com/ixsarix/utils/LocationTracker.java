package com.ixsarix.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zenrivio.android.diagnostics.Log2;
import com.ixsarix.dataStorage.AppConfigStore;

/**
 * Location tracking: while it runs, the platform's passive fixes are taken and the time of the
 * last one is kept (TrackLocationLastTime, which the Find Device pane shows).
 */
public final class LocationTracker {
    private static final long INTERVAL_MS = 15 * 60 * 1000L;
    private static LocationListener listener;

    private LocationTracker() {
    }

    public static synchronized void startTracking(final Context context) {
        if (listener != null) {
            return;
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                AppConfigStore.getInstance(context).setTrackLocationLastTime(location.getTime());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, INTERVAL_MS, 0f, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log2.warn("LocationTracker", "no location permission", e);
            listener = null;
        }
    }

    public static synchronized void stopTracking(Context context) {
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            listener = null;
        }
    }
}
