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

import com.zenrivio.activity.ConsentDialogActivity;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.component.MonetizationUtil;
import com.zenrivio.datamonetization.service.DataMonetizationJobService;
import com.zenrivio.datamonetization.storage.RetentionManager;
import com.zenrivio.datamonetization.util.EventEncryptor;
import com.zenrivio.datamonetization.storage.EventDatabase;
import com.zenrivio.datareport.DataMonetizationSettings;
import com.zenrivio.datareport.DataReportChecker;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.schedule.ScheduleManager.Schedule;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexJob;

import java.util.List;

import monetizationupload.UploadServerStandIn;
import remoteconfigserver.RemoteConfigServerStandIn;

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

    private static long today() {
        return new RetentionManager().startOfDayMillis();
    }

    /** The consent dialog as the main screen opens it. */
    private ConsentDialogActivity consentDialog() {
        Intent intent = new Intent("mcafee.intent.action.consent_dialog").setPackage(app.getPackageName())
                .putExtra("trigger_name", "main_screen");
        return Robolectric.buildActivity(ConsentDialogActivity.class, intent).setup().get();
    }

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
        UploadServerStandIn uploads = new UploadServerStandIn();
        // The remote configuration switches data monetization on and names its upload server.
        RemoteConfigServerStandIn remoteConfig = new RemoteConfigServerStandIn();
        remoteConfig.publish("feature_0switch_1datam_2cfg_1B", "true");
        remoteConfig.publish("upload_0url_1datam_2cfg", uploads.url());
        System.setProperty("firebase.remote_config_url", remoteConfig.url());
        try {
            // MonetizationComponent starts the recorder and the daily task, which plans the next batch.
            FrameworkManager.getInstance(app).awaitInitialization();
            JobScheduler jobs = app.getSystemService(JobScheduler.class);
            int jobId = QuaveVexJob.DATA_MONETIZATION_TRIGGER_BATCH_SCHEDULER.getId();
            for (int i = 0; i < 800 && jobs.getPendingJob(jobId) == null; i++) {
                Thread.sleep(25);
            }
            assertNotNull(jobs.getPendingJob(jobId));

            // Nothing is recorded while the feature is off, and the consent is not asked for.
            installed("com.example.before");
            assertEquals(0, db().loadEvents(today()).size());
            assertTrue(consentDialog().isFinishing());
            // The EULA accepted (and the licence change that follows), monetization starts.
            AppConfigStore.getInstance(app).setEulaAccepted(true);
            new ComponentRegistrar(app).notifyLicenseChanged();
            for (int i = 0; i < 800 && !MonetizationUtil.isConfigLoaded(app); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            // The remote configuration's scheduled fetch comes and writes its settings to their storages.
            Schedule fetch = new ScheduleManagerDelegate(app).get3("mfe.rc.schedule_fetch");
            fetch.reminder.remind(app, 0, new ScheduleCallback() {
                public void complete() {}
                public void postpone(long delay) {}
            });
            for (int i = 0; i < 800 && !DataReportChecker.isEligible(app); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            assertTrue(DataReportChecker.isEligible(app));
            assertEquals(uploads.url(), DataMonetizationSettings.getString(app, "upload_url", ""));

            // The consent, now asked for, is accepted.
            ConsentDialogActivity consent = consentDialog();
            assertFalse(consent.isFinishing());
            consent.findViewById(ResourceIds.IdRes.monetization_consent_allow).performClick();
            assertTrue(DataReportChecker.isEnabled(app));
            long today = today();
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

            assertEquals(1, uploads.batches.size());
            List<JSONObject> events = uploads.batches.get(0);
            assertEquals(1, events.size());
            assertEquals("com.example.yesterday", events.get(0).getString("package"));
            assertEquals(today, db().getOldestTimestamp());
            assertTrue(AppConfigStore.getInstance(app).getDataMonetizationBatchTriggerInterval() > System.currentTimeMillis());
        } finally {
            System.clearProperty("firebase.remote_config_url");
            remoteConfig.stop();
            uploads.stop();
        }
    }
}
