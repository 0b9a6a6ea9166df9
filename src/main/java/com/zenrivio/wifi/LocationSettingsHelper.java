/*
 * Checks whether the device's location settings satisfy a balanced-power location request. When
 * the settings client reports that the user can fix them, it shows the system resolution dialog
 * through the given fragment. getRequiredPermissions tells callers which runtime permission to ask
 * for, based on the platform level.
 */
package com.zenrivio.wifi;

import android.content.Context;
import android.content.IntentSender;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zenrivio.fragment.toolkit.BaseFragment;

public class LocationSettingsHelper {
    private static final String logTag = LocationSettingsHelper.class.getSimpleName();

    public static void requestLocationSettings(final Context context, final BaseFragment fragment){
        new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build()
                .connect();

        // The check is measured against this request: balanced power accuracy, an interval of
        // 60000 ms (one minute), and updates no faster than every 30000 ms.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(60000L);
        mLocationRequest.setFastestInterval(30000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        // Marks the location requirement as one the caller needs in order to continue.
        builder.setAlwaysShow(true);

        // The check runs asynchronously, so its outcome is handled only in the completion listener
        // below, after this method has already returned.
        Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());

        result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // All location settings are satisfied.
                    response.getLocationSettingsStates() ;
                } catch (ApiException exception) {
                    // Only RESOLUTION_REQUIRED is acted on; any other status code falls through
                    // with no action and the settings stay as they are.
                    switch (exception.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            // The dialog's result comes back to the fragment's activity-result
                            // handling with request code 5016, so that code is what the result
                            // side has to match. A failure to send the intent, or an exception
                            // that is not resolvable, is swallowed and nothing is shown.
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog that lets the user change the location settings.
                                fragment.startIntentSenderForResult(
                                        resolvable.getResolution().getIntentSender(), 5016, null,
                                        0, 0, 0, null);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            } catch (ClassCastException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            }
        });
    }

    public static String[] getRequiredPermissions(){
        // Fine location is needed from API 26 (Android O) on. Older levels get an empty array,
        // meaning there is no extra permission to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        }
        return new String[0];
    }
}
