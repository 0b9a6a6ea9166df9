package com.ixsarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.activities.PopUpMenuActivity;
import com.ixsarix.backup.BackupTest;
import com.ixsarix.core.SystemEventsTest;
import com.ixsarix.taskScheduler.InitialBackupTask;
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
import org.robolectric.shadows.ShadowDialog;


/** The restore pane opens from its action and brings the contacts a backup sent back from the command server to the picked account. */
@RunWith(RobolectricTestRunner.class)
public class RestoreScreenTest {

    @Test
    public void restoreBringsTheBackedUpContactsBackToThePickedAccount() throws Exception {
        Application app = SystemEventsTest.activatePaid();
        CommandServerStandIn server = new CommandServerStandIn("#W", "K1", "secret");
        try {
            server.configure(app);
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, Robolectric.setupContentProvider(BackupTest.Contacts.class));
            // The backup sends the phone's two contacts; the restore gets them back from the server.
            server.reply = "1,7,1,0\r\n1,9,1,0";
            InitialBackupTask.startInitialBackup(app);
            BackupTest.runUntilBackedUp(app);

            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent("mcafee.intent.action.main.restore").setPackage(app.getPackageName())).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RestoreMenuFragment pane = (RestoreMenuFragment) main.getSupportFragmentManager().findFragmentByTag("restore");
            assertFalse(pane.isHidden());
            // Text messages can be written back only below Android 4.4: contacts are the only row.
            ViewGroup rows = pane.getView().findViewById(R.id.content_list);
            assertEquals(1, rows.getChildCount());
            assertEquals(app.getString(R.string.ws_menu_restore_contacts), ((TextView) rows.getChildAt(0).findViewById(R.id.label)).getText().toString());

            rows.getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The account picker: the phone itself is first.
            Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
            PopUpMenuActivity picker = Robolectric.buildActivity(PopUpMenuActivity.class, pick).setup().get();
            picker.getListView().performItemClick(null, 0, 0);
            shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), null);

            TextView status = rows.getChildAt(0).findViewById(R.id.subLabel);
            String done = app.getString(R.string.ws_restore_status_done).replace("{0}", "2");
            for (int i = 0; i < 200 && !done.equals(status.getText().toString()); i++) {
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    if (QuaveVexIntents.SEND_CMDS_TO_SERVER.toString().equals(started.getAction())) {
                        Robolectric.buildService(ServerCommandService.class, started).create().startCommand(0, 1);
                    }
                }
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(done, status.getText().toString());
            assertTrue(server.commands.contains("dataget?t=0"));
            // Each contact: a raw contact of no account (the phone's), its name, its mobile number.
            assertEquals(ContactsContract.RawContacts.CONTENT_URI, BackupTest.Contacts.tables.get(0));
            assertTrue(BackupTest.Contacts.written.get(0).containsKey(ContactsContract.RawContacts.ACCOUNT_NAME));
            assertNull(BackupTest.Contacts.written.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
            assertEquals("Ann Lee", BackupTest.Contacts.written.get(1).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            assertEquals("+15550007", BackupTest.Contacts.written.get(2).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
            assertEquals("Bob Roe", BackupTest.Contacts.written.get(4).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        } finally {
            server.stop();
        }
    }
}
