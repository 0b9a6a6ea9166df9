package com.ixsarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Find Device pane opens from its action, shows GPS off and walks the user to the location settings. */
@RunWith(RobolectricTestRunner.class)
public class FindDeviceScreenTest {

    @Test
    public void findDevicePaneShowsGpsOffAndLeadsToLocationSettings() {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        ConfigManager.getInstance(app).updateSubscription(ConfigManager.LICENSE_PAID, 365, now, now, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main.lock").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MissingDeviceFragment pane = (MissingDeviceFragment) main.getSupportFragmentManager().findFragmentByTag("lock");
        assertFalse(pane.isHidden());
        String gps = ((TextView) pane.getView().findViewById(R.id.gps_state)).getText().toString();
        assertEquals("GPS: Off", gps.trim());

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ws_dp_warn_title_turn_on_gps), shadowOf(warning).getTitle().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
