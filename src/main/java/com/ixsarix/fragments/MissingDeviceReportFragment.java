/*
 * Shows a card stating whether the GPS provider is on and when the device location was last
 * tracked. updateGpsStatusView rebuilds the title and summary on the UI thread. It runs on view
 * creation, on resume, on GPS status events, on changes to the system's allowed-location-providers
 * setting, and on changes to the TrackLocationLastTime key. Devices without GPS hide the card and
 * never create the location manager or the preferences handle, so the register and unregister
 * calls skip them. Tapping the card opens the lock screen.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.resources.R;
import com.zenrivio.config.PreferenceUtils;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.TimeUtils;

public class MissingDeviceReportFragment extends SecurityReportEntryFragment 
		implements SharedPreferences.OnSharedPreferenceChangeListener, GpsStatus.Listener {

    private LocationManager locationManager;
    private SharedPreferences settingsPrefs;
    /**
     * Uses the main handler, so onChange is delivered on the main thread. It is registered in
     * onResume and unregistered in onPause.
     */
    private final ContentObserver locationSettingsObserver =
            new ContentObserver(TaskExecutor.getMainHandler()) {

        @Override
        public void onChange(boolean selfChange) {
            updateGpsStatusView();
        }
    };

    /**
     * The activity is checked again inside the runnable because it runs later and the fragment may
     * have detached by then. The title is the GPS prefix followed by on or off.
     */
    private void updateGpsStatusView() {
    	final Activity activity = getActivity();
    	if (activity != null) {
    		activity.runOnUiThread(new Runnable() {
    	        @Override
    	        public void run() {
    	        	Context context = getActivity();
    	        	if ((context != null) && isAdded()) {
    	        		boolean enabled = isGpsEnabled();
	    	        	String textEnabled = enabled ?
	    	                    context.getString(R.string.state_on) :
	    	                    context.getString(R.string.state_off);
	                    String gpsDesc = context.getString(R.string.ws_dp_report_gps_prefix) + textEnabled;
	                    setTitle(gpsDesc);
                        String lastLocationTimeStr = buildLastLocationText(context);
                        // Null means no location time is stored, and the summary is cleared.
                        if (lastLocationTimeStr == null)
                        {
                            setSummary(lastLocationTimeStr);
                        }
                        else
                        {
                            setSummary(Html.fromHtml(lastLocationTimeStr));
                        }
    	        	}
    	        }
    	    });
            refresh();
    	}
    }

    /**
     * locationManager stays null on devices without GPS, so this reports off there without
     * touching the provider.
     */
    private boolean isGpsEnabled() {
        return CommonPhoneUtils.isGpsSupported(getActivity()) &&
                locationManager != null &&
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns null when the stored time is 0. Otherwise it returns HTML: the prefix in default
     * colour, then the formatted time in the safe colour, masked to #RRGGBB.
     */
    private String buildLastLocationText(Context context)
    {
        String lastLocationTimeStr = null;
        AppConfigStore configstore = AppConfigStore.getInstance(context);
        long lastLocationTime = configstore.getTrackLocationLastTime();
        if (lastLocationTime != 0L) {
            String formattedTime = TimeUtils.formatDateTime(context, lastLocationTime);
            lastLocationTimeStr = String.format(
                    "<font>%s</font><font color=\"#%06X\">%s</font>",
                    getActivity().getString(R.string.ws_dp_report_lastlocation_prefix),
                    getActivity().getResources().getColor(R.color.text_safe) & 0xFFFFFF,
                    formattedTime);
        }
        if (Log2.isLoggable("MissingDeviceReportFragment", Log.DEBUG)) {
            Log2.debug("MissingDeviceReportFragment", "getLastTrackLocationTime  time: " + lastLocationTimeStr);
        }
        return lastLocationTimeStr;
    }

    /**
     * locationManager is null on non-GPS devices, so nothing is registered there.
     */
    @Override
    public void onStart() {
    	super.onStart();
        if (locationManager != null) {
            try {
                // Without location permission this throws SecurityException, and where the platform
                // has no GpsStatus, UnsupportedOperationException. The card still works through the
                // settings observer.
                locationManager.addGpsStatusListener(this);
            } catch (SecurityException | UnsupportedOperationException ex) {
                Log2.warn("MissingDeviceReportFragment", "", ex);
            }
        }
    }

    /**
     * Undoes each registration from onResume; the null checks cover non-GPS devices.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (settingsPrefs != null) {
            settingsPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        if (locationManager != null) {
            try {
                locationManager.removeGpsStatusListener(this);
            } catch (UnsupportedOperationException ex) {
                // A platform without GpsStatus never added the listener.
            }
        }
        getActivity().getContentResolver().unregisterContentObserver(locationSettingsObserver);
    }

    /**
     * Without GPS support the card is hidden and setup is skipped, leaving locationManager and
     * settingsPrefs null for the rest of the lifecycle.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        if (!CommonPhoneUtils.isGpsSupported(getActivity())) {
            setVisibility(View.GONE);
        } else {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The preference listener watches this private file for the TrackLocationLastTime key.
            settingsPrefs = getActivity().getSharedPreferences(
                    "QuaveVexAppConfig", Context.MODE_PRIVATE);
			// Remove the Forward Arrow from Missing Device Card
			ImageView nextIcon = (ImageView) view.findViewById(R.id.next);
			if(nextIcon != null) {
				nextIcon.setVisibility(View.GONE);
			}
            updateGpsStatusView();
        }
    }

    /**
     * Opens the lock screen; FLAG_ACTIVITY_SINGLE_TOP reuses it if it is already on top. Returns
     * true even when detached.
     */
    @Override
    public boolean onActionSelected() {
		final Activity activity = getActivity();
		if (activity != null) {
			Intent i = new Intent("mcafee.intent.action.main.lock");
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(i);
		}
		return true;
    }

    /**
     * Registers for the allowed-location-providers secure setting with notifyForDescendants false,
     * so only that exact URI triggers onChange. The card is then redrawn at once to catch changes
     * made while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (settingsPrefs != null) {
            settingsPrefs.registerOnSharedPreferenceChangeListener(this);
        }
        if (locationManager != null) {
            try {
                locationManager.addGpsStatusListener(this);
            } catch (SecurityException | UnsupportedOperationException ex) {
                Log2.warn("MissingDeviceReportFragment", "", ex);
            }
        }
        getActivity().getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                false,
                locationSettingsObserver);
        updateGpsStatusView();
    }

    /**
     * Only first fix, start and stop events redraw; any other event code falls through with no
     * update.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        switch(event) {
        case GpsStatus.GPS_EVENT_FIRST_FIX:
        case GpsStatus.GPS_EVENT_STARTED:
        case GpsStatus.GPS_EVENT_STOPPED:
            Log2.debug("MissingDeviceReportFragment", "onGpsStatusChanged ");
            updateGpsStatusView();
            break;
        }
    }

    /**
     * An unregistered user gets a disabled card instead of the base license handling.
     */
    @Override
    public void onLicenseChanged() {
        if (PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
            super.onLicenseChanged();
        } else {
            setDisabled(true);
        }
    }

    /**
     * Redraws only for TrackLocationLastTime, the key whose value buildLastLocationText reads.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("TrackLocationLastTime".equals(key)) {
            if (Log2.isLoggable("MissingDeviceReportFragment", Log.DEBUG)) {
                Log2.debug("MissingDeviceReportFragment", "onSharedPreferenceChanged  key: " + key);
            }
            updateGpsStatusView();
        }
    }
}
