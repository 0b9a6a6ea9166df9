package com.ixsarix.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.taskScheduler.InitialBackupTask;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.FrameworkManager;
import commandserver.CommandServerStandIn;
import com.zenrivio.commandService.ServerCommandService;
import com.zenrivio.wsstorage.BackupHashStore;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Backups: the phone's contacts go to the command server, and a record the server has is not sent again. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private Application app;
    private CommandServerStandIn server;

    /** The phone's contacts: one phone number per row; it keeps what is written, by table. */
    public static class Contacts extends ContentProvider {
        public static final List<Uri> tables = new CopyOnWriteArrayList<Uri>();
        public static final List<ContentValues> written = new CopyOnWriteArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[] { 7, "Ann Lee", "+15550007" });
            rows.addRow(new Object[] { 9, "Bob Roe", "+15550009" });
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            tables.add(uri);
            written.add(values);
            return Uri.withAppendedPath(uri, Integer.toString(written.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void activate() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        server = new CommandServerStandIn("#W", "K1", "secret");
        ConfigManager config = server.configure(app);
        long now = System.currentTimeMillis();
        config.updateSubscription(ConfigManager.LICENSE_PAID, 365, now, now, false);
        config.persistFeatureFlags();
        StateManager.getInstance(app).setEulaAccepted(true);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, Robolectric.setupContentProvider(Contacts.class));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the services the app started (the scheduler and the server command service) until the backup time is set (up to 30 s). */
    public static void runUntilBackedUp(Application app) throws Exception {
        AppConfigStore store = AppConfigStore.getInstance(app);
        for (int i = 0; i < 600 && store.getLastContactsBackupTime() == 0; i++) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (QuaveVexIntents.SEND_CMDS_TO_SERVER.toString().equals(started.getAction())) {
                    Robolectric.buildService(ServerCommandService.class, started).create().startCommand(0, 1);
                } else if (QuaveVexIntents.INIT_BACKUP_TASK.toString().equals(started.getAction())) {
                    Robolectric.buildService(SchedulerService.class, started).create().startCommand(0, 1);
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(store.getLastContactsBackupTime() > 0);
    }

    @Test
    public void theInitialBackupSendsTheContactsOnce() throws Exception {
        server.reply = "1,7,1,0\r\n1,9,1,0";
        InitialBackupTask.startInitialBackup(app);
        runUntilBackedUp(app);
        assertEquals(1, server.uploads.size());
        assertTrue(server.uploads.get(0).contains("7\tAnn Lee\t+15550007\n9\tBob Roe\t+15550009\n")
                || server.uploads.get(0).contains("9\tBob Roe\t+15550009\n7\tAnn Lee\t+15550007\n"));
        assertTrue(BackupHashStore.getInstance(app).contains(7, DataTypes.CONTACTS.mnType, "Ann Lee\t+15550007"));
    }
}
