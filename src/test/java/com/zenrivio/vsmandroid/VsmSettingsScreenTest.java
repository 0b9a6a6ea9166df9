package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.fragment.PreferenceFragmentEx;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.vsm.VSMSettingsFragment;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.storage.PrefStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The VSM settings screen as the scan pane's settings link opens it, and the manual scan's
 * profile pane it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class VsmSettingsScreenTest {

    /** Taps the preference's row in the screen's list. */
    private static void tap(PreferenceFragmentEx f, String key) {
        android.widget.ListAdapter rows = f.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == f.findPreference(key)) {
                f.getPreferenceScreen().onItemClick(null, null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the list's dialog and picks an item. */
    private static void choose(PreferenceFragmentEx f, String key, int item) {
        tap(f, key);
        shadowOf(((AlertDialog) ((DialogPreference) f.findPreference(key)).getDialog()).getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledScanScreenSetsTheScanSchedule() {
        FrameworkManager.getInstance(RuntimeEnvironment.getApplication()).awaitInitialization();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                new Intent("mcafee.intent.action.settings.vsm")).setup().get();
        VSMSettingsFragment vsm = (VSMSettingsFragment) screen.getSupportFragmentManager().findFragmentByTag("vsm")
                .getChildFragmentManager().findFragmentByTag("vsm_settings");
        tap(vsm, "pref_key_oss_entry");
        ScheduledScanSettingsFragment oss = (ScheduledScanSettingsFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(ScheduledScanSettingsFragment.class.getName());
        Settings2 settings = Settings2.getInstance(screen);
        ScheduleManagerDelegate schedules = new ScheduleManagerDelegate(screen);

        // Custom type: the interval, day and time show; daily makes the trigger daily.
        choose(oss, "pref_key_scheduled_scan_type", 1);
        choose(oss, "pref_key_scheduled_scan_interval", 0);
        assertEquals(2, settings.getInt("SETTINGS", "OssInterval", 0));
        assertTrue(schedules.get3("mfe.schedule.vsm.oss").trigger instanceof DailyTrigger);

        // Off asks first, then pauses the schedule and keeps the interval for later.
        tap(oss, "pref_key_enable_oss_switch");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.getBoolean("SETTINGS", "OssSwitch", true));
        assertEquals(2, settings.getInt("SETTINGS", "OssIntervalLast", 0));
        assertTrue(schedules.get3("mfe.schedule.vsm.oss").trigger instanceof PausedTrigger);
    }

    @Test
    public void settingsScreenKeepsTheScanChoicesAndOpensTheProfile() {
        FrameworkManager.getInstance(RuntimeEnvironment.getApplication()).awaitInitialization();
        PrefStorage.setString(RuntimeEnvironment.getApplication(), "enable_vsm_profile", "true");
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                new Intent("mcafee.intent.action.settings.vsm")).setup().get();
        VSMSettingsFragment vsm = (VSMSettingsFragment) screen.getSupportFragmentManager().findFragmentByTag("vsm")
                .getChildFragmentManager().findFragmentByTag("vsm_settings");
        Settings2 settings = Settings2.getInstance(screen);
        CheckBoxPreference apps = (CheckBoxPreference) vsm.findPreference("pref_key_enable_package_scan");
        boolean before = apps.isChecked();
        tap(vsm, "pref_key_enable_package_scan");
        assertEquals(!before, settings.getBoolean("SETTINGS", "PackageScan", before));

        tap(vsm, "pref_key_scan_profile_entry");
        VsmProfileDialogFragment profile = (VsmProfileDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(VsmProfileDialogFragment.class.getName());
        tap(profile, "pref_ods_custom_scan");
        assertEquals(2, settings.getInt("SETTINGS", "OdsType", 0));
        assertTrue(((CheckBoxPreference) profile.findPreference("pref_ods_custom_scan")).isChecked());
        assertFalse(((CheckBoxPreference) profile.findPreference("pref_ods_quick_scan")).isChecked());
    }
}
