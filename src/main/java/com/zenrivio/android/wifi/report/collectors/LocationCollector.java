/*
 * Gathers a location for the connected access point and stores it in the Wi-Fi data cache. collect
 * first attaches a LocationModel holding only cell fields to the shared ReportTask. It then starts
 * an asynchronous request, through a Google Play Services client when one is available and
 * otherwise through the platform LocationManager; a failed client connection also falls back to
 * the platform. The callback that fires calls updateLocation, which reads the last known position,
 * geocodes it, writes it as JSON keyed by bssid and then releases the client and the builder.
 */
package com.zenrivio.android.wifi.report.collectors;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.report.db.WifiDataCache;
import com.zenrivio.android.wifi.report.utils.DataUtils;
import com.zenrivio.android.wifi.report.utils.TelephonyInfo;

import java.util.List;
import java.util.Locale;

/**
 * If Google Play service is available, we will use Google Play Location
 * service, otherwise we will call native way to fetch location.
 */
public class LocationCollector
	implements ConnectionCallbacks, OnConnectionFailedListener, Collector {

	private com.zenrivio.android.wifi.report.model.LocationModel.Builder locationBuilder;
	private LocationManager locationManager;
	private com.zenrivio.android.wifi.report.model.LocationModel locationInfo;
	private String bssid;
	private WifiDataCache database;
	private Geocoder geocoder;
	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest;
	private Context appContext;
	private ReportTask task;
	/**
	 * The passed Location is not used, because updateLocation reads the last known location
	 * itself.
	 */
	private com.google.android.gms.location.LocationListener googleLocationCallback = new com.google.android.gms.location.LocationListener() {
		@Override
		public void onLocationChanged(Location result) {
			updateLocation();
		}
	};
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			try {
				// The native listener unregisters itself before handling the fix so it does not
				// keep receiving updates; any exception here is swallowed.
				locationManager.removeUpdates(this);
				updateLocation();
			} catch (SecurityException ex) {
			} catch (Exception ex) {
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public LocationCollector(Context context, ReportTask task) {
		appContext = context.getApplicationContext();
		this.task = task;
		// bssid is read from the task's connection credential, so the task must carry that
		// connection before this collector is built.
		this.bssid = this.task.wifiConnection.getPassword();
		initLocationServices();
	}

	private void initLocationServices() {
		locationManager = (LocationManager) appContext.getSystemService(appContext.LOCATION_SERVICE);
		// Created with Locale.ENGLISH, so country, city and state names are requested in English.
		geocoder = new Geocoder(appContext, Locale.ENGLISH);
		database = WifiDataCache.getInstance(appContext);
		locationBuilder = new com.zenrivio.android.wifi.report.model.LocationModel.Builder();
	}

	private void connectGoogleClient() {
		locationRequest = LocationRequest.create();
		// One update is enough, because a single callback triggers both the save and the teardown.
		locationRequest.setNumUpdates(1);
		googleApiClient = new GoogleApiClient.Builder(appContext, this, this)
				.addApi(LocationServices.API)
				.build();
		googleApiClient.connect();
	}

	private void updateLocation() {
		// Order matters: the save reads locationBuilder and disconnectGoogleClient sets it to
		// null, so teardown must come last.
		fetchLastLocation();
		saveLocation();
		disconnectGoogleClient();
	}

	/**
	 * Prefers the fused last location when Play Services is available and falls back to the
	 * network provider's last known location; with neither, only the cell fields set in collect
	 * remain. Only the first geocoder result supplies country, city and state.
	 */
	private void fetchLastLocation() {
		Location location = null;
		try {
			if (isGooglePlayAvailable()) {
				location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			}

			if(location == null ) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (location != null) {
				locationBuilder.setLongitude(location.getLongitude()).setLatitude(location.getLatitude())
						.setAccuracy(location.getAccuracy());
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "Get location: " + location.toString());
				}

				List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (addresses != null) {
					locationBuilder.setCountry(addresses.get(0).getCountryName()).setCity(addresses.get(0).getLocality())
							.setState(addresses.get(0).getAdminArea());
				}
			}
		} catch(SecurityException ex) {
			Log2.debug(TAG, "Retrieve Location failed.", ex);
		} catch (Exception ex) {
			Log2.debug(TAG,"setLocation", ex);
		}
	}

	private void disconnectGoogleClient() {
		geocoder = null;
		locationBuilder = null;
		try {
			if(googleApiClient != null) {
				if (googleApiClient.isConnected()) {
					googleApiClient.disconnect();
				}
			}
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, googleLocationCallback);
		} catch (Exception ex) {
			Log2.debug(TAG,"removeListener", ex);
		}
	}

	private void saveLocation() {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Save updated location to db: " + locationBuilder.build().toJson().toString());
		}
		
		database.updateApLocation(bssid, locationBuilder.build().toJson().toString());
	}

	private void requestNativeLocationUpdates() {
		if (!isPermissionDenied()) {
			try {
				if (isNetworkProviderEnabled()) {
					// Prefers the network provider over GPS, asking for updates at most every 1000
					// ms and 500 m, delivered on the main looper so the calling thread needs no
					// looper. With neither provider enabled nothing is requested and nothing is
					// saved.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 500, locationListener, Looper.getMainLooper());
				} else if (isGpsProviderEnabled()) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 500, locationListener, Looper.getMainLooper());
				}
			} catch (Exception ex) {
				Log2.debug(TAG, "", ex);
			}
		}
	}

	@Override
	public void collect() {
		// Without location permission nothing is attached to the task and no request is started.
		if (isPermissionDenied()) {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "SelfPermission check failed, skip location collection task...");
			}
			return;
		}
		
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Start retireve location information for BSSID: " + bssid);
		}

		locationBuilder
				.setMcc(TelephonyInfo.getInstance(appContext).getMcc())
				.setMnc(TelephonyInfo.getInstance(appContext).getMnc())
				.setCellId(TelephonyInfo.getInstance(appContext).getCellId());

		// Start google request
		if (locationManager != null) {
			try {
				if (isGooglePlayAvailable()) {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "Google service is availalble, trying to request update by GooglePlayLocation service waiting for location change event...");
					}

					connectGoogleClient();
				} else {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "Try native way to getting location, waiting for location change event... ");
					}
					requestNativeLocationUpdates();
				}
			} catch (Exception e) {
				Log2.debug(TAG,"startGoogleLocation", e);
			}

			// Runs right after the asynchronous request starts, so the attached model holds the
			// cell fields but not the coordinates or address; those reach only the cache through
			// saveLocation.
			locationInfo = locationBuilder.build();
			task.dataBuilder.setLocation(locationInfo);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnected(Bundle bundle) {
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, googleLocationCallback);
		} catch (Exception ex) {
			Log2.debug(TAG, "", ex);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// A failed Play Services connection falls back to the platform providers, under the same
		// permission check.
		requestNativeLocationUpdates();
	}

	@Override
	public String getName() {
		return TAG;
	}

	public boolean isGooglePlayAvailable() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS;
	}

	public boolean isPermissionDenied() {
		return !DataUtils.hasLocationPermission(appContext);
	}

	public boolean isNetworkProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isGpsProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private static final String TAG = "LocationCollector";
}
