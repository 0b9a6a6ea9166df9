package com.ixsarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.backup.BackupTest;
import com.ixsarix.core.SystemEventsTest;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.app.MainActivity;
import commandserver.CommandServerStandIn;
import com.zenrivio.commandService.ServerCommandService;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Never backed up, the backup pane's state opens the backup menu, whose contacts row backs the contacts up now. */
@RunWith(RobolectricTestRunner.class)
public class BackupNowTest {

    @Test
    public void backUpNowSendsTheContacts() throws Exception {
        Application app = SystemEventsTest.activatePaid();
        CommandServerStandIn server = new CommandServerStandIn("#W", "K1", "secret");
        try {
            server.configure(app);
            server.reply = "1,7,1,0\r\n1,9,1,0";
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
                    Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CONTACTS);
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, Robolectric.setupContentProvider(BackupTest.Contacts.class));

            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent("mcafee.intent.action.main.backup").setPackage(app.getPackageName())).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ManageDataMenuFragment pane = (ManageDataMenuFragment) main.getSupportFragmentManager().findFragmentByTag("backup");
            pane.getView().findViewById(R.id.bkup_statePane).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            BackupMenuFragment menu = (BackupMenuFragment) main.getSupportFragmentManager().findFragmentByTag("md_entry_backup");
            ViewGroup rows = menu.getView().findViewById(R.id.content_list);
            assertEquals(app.getString(R.string.ws_contacts), ((TextView) rows.getChildAt(0).findViewById(R.id.label)).getText().toString());

            rows.getChildAt(0).performClick();
            AppConfigStore store = AppConfigStore.getInstance(app);
            for (int i = 0; i < 200 && store.getLastContactsBackupTime() == 0; i++) {
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    if (QuaveVexIntents.SEND_CMDS_TO_SERVER.toString().equals(started.getAction())) {
                        Robolectric.buildService(ServerCommandService.class, started).create().startCommand(0, 1);
                    }
                }
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(store.getLastContactsBackupTime() > 0);
            assertTrue(server.uploads.get(0).contains("7\tAnn Lee\t+15550007\n"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.subLabel)).getText().length() > 0);
        } finally {
            server.stop();
        }
    }
}
