package com.ixsarix.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ixsarix.commands.LocationCommand;
import com.ixsarix.utils.CommonPhoneUtils;
import com.zenrivio.command.Command;

/**
 * Takes a fix from the platform's location service (GPS, else network): the last known fix when
 * there is one, else the next one. The fix goes where the direction says, as with Play services.
 */
public class NativeLocationManager implements LocationListener {

    private final Context context;
    private final Command.Direction direction;
    private final LocationCommand command;
    private final LocationManager locationManager;

    public NativeLocationManager(Context context, Command.Direction direction, LocationCommand command) {
        this.context = context.getApplicationContext();
        this.direction = direction;
        this.command = command;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocation() {
        try {
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (locationManager.isProviderEnabled(provider)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        onLocationChanged(last);
                    } else {
                        locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
                    }
                    return;
                }
            }
        } catch (SecurityException e) {
            // no location permission: the cell ids alone are reported
        }
        report(null);
    }

    @Override
    public void onLocationChanged(Location location) {
        report(location);
    }

    private void report(Location location) {
        if (location != null) {
            LocationInfo.latitude = String.valueOf(location.getLatitude());
            LocationInfo.longitude = String.valueOf(location.getLongitude());
            LocationInfo.accuracy = String.valueOf(location.getAccuracy());
        }
        LocationInfo.mcc = CommonPhoneUtils.getMcc(context);
        LocationInfo.mnc = CommonPhoneUtils.getMnc(context);
        LocationInfo.lac = CommonPhoneUtils.getLac(context);
        LocationInfo.cid = CommonPhoneUtils.getCid(context);
        if (direction == Command.Direction.WEARABLES) {
            if (LocationInfo.locationUtil != null) {
                LocationInfo.locationUtil.reportLocation();
            }
        } else if (command != null) {
            if (direction == Command.Direction.INCOMING_PLAIN_TEXT) {
                command.sendLocationReply();
            } else if (direction != Command.Direction.MUGSHOT) {
                command.onLocationResult(0);
            }
        }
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
}
