package com.ixsarix.backup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.ixsarix.core.SystemEventsTest;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;
import commandserver.CommandServerStandIn;
import com.zenrivio.commandService.ServerCommandService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** With auto backup on, plugging the charger in starts the due auto backup, which sends the contacts. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {

    @Test
    public void theChargerStartsTheDueAutoBackup() throws Exception {
        Application app = SystemEventsTest.activatePaid();
        CommandServerStandIn server = new CommandServerStandIn("#W", "K1", "secret");
        try {
            server.configure(app);
            server.reply = "1,7,1,0\r\n1,9,1,0";
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, Robolectric.setupContentProvider(BackupTest.Contacts.class));
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_auto_backup_enabled_key", true)
                    .putBoolean("pref_auto_backup_contacts_key", true).commit();

            app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            AppConfigStore store = AppConfigStore.getInstance(app);
            for (int i = 0; i < 300 && store.getLastContactsBackupTime() == 0; i++) {
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    if (QuaveVexIntents.SEND_CMDS_TO_SERVER.toString().equals(started.getAction())) {
                        Robolectric.buildService(ServerCommandService.class, started).create().startCommand(0, 1);
                    } else if (QuaveVexIntents.AUTO_BACKUP_TASK.toString().equals(started.getAction())) {
                        Robolectric.buildService(SchedulerService.class, started).create().startCommand(0, 1);
                    }
                }
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(store.getLastContactsBackupTime() > 0);
            assertTrue(server.uploads.get(0).contains("9\tBob Roe\t+15550009\n"));
        } finally {
            server.stop();
        }
    }
}
