package com.ixsarix.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.zenrivio.android.framework.AppStart;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start tells from the recorded backup times whether the data is backed up. */
@RunWith(RobolectricTestRunner.class)
public class BackupStateTest {
    @Test
    public void aContactsBackupCountsAsBackedUpAtTheStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        long now = System.currentTimeMillis();
        ConfigManager.getInstance(app).updateSubscription(ConfigManager.LICENSE_PAID, 365, now, now, false);
        assertTrue(WSFeatureConfig.EBackup_Contacts.isEnabled(app));
        // Only the contacts were backed up; the next start finds that backup.
        AppConfigStore.getInstance(app).setLastContactsBackupTime(now - 60000L);
        assertEquals(0, AppConfigStore.getInstance(app).getBackupSettingState());
        AppStart.restart();
        AppStart.awaitStart();
        assertEquals(3, AppConfigStore.getInstance(app).getBackupSettingState());
    }
}
