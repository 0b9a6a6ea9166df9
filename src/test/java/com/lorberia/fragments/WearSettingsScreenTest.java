package com.lorberia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lorberia.service.WearableCommandsTest.Watch;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WearSettingsScreenTest {
    @Test
    public void turningWearSettingsOnSendsTheNotificationSettingsToTheWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        Robolectric.buildService(Watch.class).create();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent("mcafee.intent.action.settings.wear")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the user taps the first row, the wear settings switch
        WearSettingsManagerFragment screen = (WearSettingsManagerFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.wearSettings).getChildFragmentManager().findFragmentByTag("wear");
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        assertEquals(app.getString(R.string.wear_manager), ((Preference) list.getItemAtPosition(0)).getTitle().toString());
        list.performItemClick(null, 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_wear_settings", false));
        for (int i = 0; i < 1000 && Watch.action != 8; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(8, Watch.action);
    }
}
