package com.zenrivio.datamonetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;

import com.sun.net.httpserver.HttpServer;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.component.MonetizationUtil;
import com.zenrivio.datamonetization.service.DataMonetizationJobService;
import com.zenrivio.datamonetization.storage.RetentionManager;
import com.zenrivio.datamonetization.util.EventEncryptor;
import com.zenrivio.datamonetization.storage.EventDatabase;
import com.zenrivio.datareport.DataMonetizationSettings;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexJob;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DataMonetizationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private final long today = new RetentionManager().startOfDayMillis();

    private EventDatabase db() {
        EventDatabase db = new EventDatabase(app);
        db.initHelper();
        return db;
    }

    private void recorded(String pkg, long day) throws Exception {
        db().insertEvent(EventEncryptor.encrypt(("{\"package\":\"" + pkg + "\"}").getBytes("UTF-8")).getBytes("UTF-8"), day);
    }

    private void installed(String pkg) throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void consentedEventsAreStoredEncryptedAndUploadedByWholeDaysAndOldOnesDropped() throws Exception {
        List<String> uploads = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(body);
            }
            uploads.add(body.toString("UTF-8"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            // MonetizationComponent starts the recorder and the daily task, which plans the next batch.
            FrameworkManager.getInstance(app).awaitInitialization();
            JobScheduler jobs = app.getSystemService(JobScheduler.class);
            int jobId = QuaveVexJob.DATA_MONETIZATION_TRIGGER_BATCH_SCHEDULER.getId();
            for (int i = 0; i < 800 && jobs.getPendingJob(jobId) == null; i++) {
                Thread.sleep(25);
            }
            assertNotNull(jobs.getPendingJob(jobId));

            // Nothing is recorded without the consent.
            installed("com.example.before");
            assertEquals(0, db().loadEvents(today).size());
            // The EULA accepted (and the licence change that follows), monetization starts.
            AppConfigStore.getInstance(app).setEulaAccepted(true);
            new ComponentRegistrar(app).notifyLicenseChanged();
            for (int i = 0; i < 800 && !MonetizationUtil.isConfigLoaded(app); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            DataMonetizationSettings.setBoolean(app, "feature_switch", true);
            DataMonetizationSettings.putValue(app, "monetization_acc_status", 2);
            DataMonetizationSettings.putValue(app, "upload_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            installed("com.example.game");
            assertEquals(1, db().loadEvents(today).size());
            assertFalse(new String(db().loadEvents(today).get(0), "UTF-8").contains("com.example.game"));

            // Whole days are sent; one of 40 days ago is past the 30 days kept and is dropped first.
            recorded("com.example.yesterday", today - 86400000L);
            recorded("com.example.old", today - 40 * 86400000L);
            // The planned time came, on Wi-Fi, charging, inside the batch window.
            ConfigManager.getInstance(app).setValue(ConfigManager.Configuration.DATAMONETIZATION_BATCH_TRIGGER_END_TIME, "23:59");
            AppConfigStore.getInstance(app).setDataMonetizationBatchTriggerInterval(System.currentTimeMillis() - 1);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
            Robolectric.buildService(DataMonetizationJobService.class).create().get().onStartJob(null);

            assertEquals(1, uploads.size());
            JSONArray events = new JSONArray(uploads.get(0));
            assertEquals(1, events.length());
            assertEquals("com.example.yesterday", new JSONObject(events.getString(0)).getString("package"));
            assertEquals(today, db().getOldestTimestamp());
            assertTrue(AppConfigStore.getInstance(app).getDataMonetizationBatchTriggerInterval() > System.currentTimeMillis());
        } finally {
            server.stop(0);
        }
    }
}
