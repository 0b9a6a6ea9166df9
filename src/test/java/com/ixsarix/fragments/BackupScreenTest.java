package com.ixsarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.TimeUtils;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The backup pane opens from its action and, with the main screen's data report, shows when the data was last backed up. */
@RunWith(RobolectricTestRunner.class)
public class BackupScreenTest {
    private static <T> T find(android.support.v4.app.FragmentManager fm, Class<T> type) {
        for (android.support.v4.app.Fragment f : fm.getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void backupPaneShowsNeverThenTheBackedUpData() {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        ConfigManager.getInstance(app).updateSubscription(ConfigManager.LICENSE_PAID, 365, now, now, false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main.backup").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ManageDataMenuFragment pane = (ManageDataMenuFragment) main.getSupportFragmentManager().findFragmentByTag("backup");
        assertFalse(pane.isHidden());
        TextView state = pane.getView().findViewById(R.id.bkup_state);
        assertEquals(app.getString(R.string.ws_last_backup_never), state.getText().toString().trim());
        // The main screen's data report entry tells the same.
        ManageDataReportFragment report = find(main.getSupportFragmentManager(), ManageDataReportFragment.class);
        assertEquals(app.getString(R.string.ws_last_backup_never), String.valueOf(report.getTitle()));

        // A text-message backup finished three hours ago records its time and tells the screens, as BaseBackup does.
        long backupTime = System.currentTimeMillis() - 3 * 3600000L - 60000L;
        AppConfigStore.getInstance(app).setLastSmsBackupTime(backupTime);
        BackupManager.getInstance(app, null).setEnrollmentData();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.getText().toString(), state.getText().toString().startsWith("Last backup: 3 hours ago ("));
        assertEquals(app.getString(R.string.ws_buddies_left_brachet) + app.getString(R.string.ws_sms_name)
                + app.getString(R.string.ws_buddies_right_brachet),
                ((TextView) pane.getView().findViewById(R.id.bkup_contentid)).getText().toString());
        report.onResume();
        assertEquals(app.getString(R.string.ws_last_backup_complete), String.valueOf(report.getTitle()));
        assertEquals("Last backup: 3 hours ago (" + TimeUtils.formatTimestamp(app, backupTime) + ")",
                ((TextView) report.getView().findViewById(android.R.id.summary)).getText().toString());
    }
}
