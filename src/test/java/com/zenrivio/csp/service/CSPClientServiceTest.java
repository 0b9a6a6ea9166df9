package com.zenrivio.csp.service;

import static org.junit.Assert.assertTrue;

import cspserver.CspStandInServer;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.core.CoreModule;
import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs in its own JVM, where the SDK's service has not been created yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CSPClientServiceTest {
    @Test
    public void connectDoesNotWaitForAnInitialisationThatFinishedBeforeItsWait() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("csp_settings", Context.MODE_PRIVATE).edit()
                .putString("sd_url", CspStandInServer.shared().url("/applicationurls")).commit();
        DbConnection db = CspDBFactory.getInstance().getDatabase(DBTables.getPrimaryCategory("tb_keystore"));
        assertTrue(db.open(app, false));
        ContentValues key = new ContentValues();
        key.put("app_id", "YOUR_CSP_APP_ID");
        key.put("app_key", "app-key");
        key.put("shared_key", "shared-key");
        key.put("vendor_id", "vendor");
        db.replace("tb_keystore", key);
        db.release();

        // The service started by connect initialises (and notifies) before connect begins to wait.
        final CountDownLatch starting = new CountDownLatch(1);
        final Context context = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                synchronized (CSPClientService.class) {
                    starting.countDown();
                    try {
                        CSPClientService.class.wait(60000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return service.getComponent();
            }
        };
        final CspClient client = new CspClient.Builder(context).addModule(CoreModule.module).build();
        final CountDownLatch returned = new CountDownLatch(1);
        Thread connecting = new Thread(() -> {
            CSPClientService.connect(context, client, 0);
            returned.countDown();
        });
        connecting.setDaemon(true);
        connecting.start();
        assertTrue(starting.await(30, TimeUnit.SECONDS));
        Robolectric.buildService(CSPClientService.class).create();
        assertTrue(returned.await(60, TimeUnit.SECONDS));
        assertTrue(client.isConnected());
    }
}
