package com.zenrivio.vsm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PowerManager;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.utils.McsUpdateHelper;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsmandroid.activity.WakeLockManager;

import signatureserver.SignatureServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Signature updates from a local file and from the update server (a loopback stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureUpdateTest {
    static final String NEW_LIST = "version 2000\npkg|com.example.notes|Android/NotesSpy.B|pup.spyware\n";
    private Context context;
    private McsUpdateMgr updates;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        updates = (McsUpdateMgr) VirusScanManager.getInstance(context).getManager("sdk:McsUpdateMgr");
        // The app's first start began an update from the configured server; these tests use their own.
        updates.cancelMatching(null, true);
        for (int i = 0; i < 100 && updates.getCurrentTask() != null; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Runs the update and returns the statuses its task went through.
     */
    private List<McsUpdateMgr.Status> update(McsUpdateMgr.UpdateRequest request) throws Exception {
        final List<McsUpdateMgr.Status> steps = new ArrayList<McsUpdateMgr.Status>();
        final CountDownLatch done = new CountDownLatch(1);
        updates.startUpdate(request, new McsUpdateMgr.UpdateListener() {
            public void onStarted(McsUpdateMgr.UpdateTask task) {
                steps.add(task.getStatus());
            }

            public void onProgress(McsUpdateMgr.UpdateTask task) {
                if (steps.get(steps.size() - 1) != task.getStatus()) {
                    steps.add(task.getStatus());
                }
            }

            // Only the end comes here (a scheduled update takes its result from it).
            public void onFinished(McsUpdateMgr.UpdateTask task) {
                steps.add(task.getStatus());
                done.countDown();
            }

            public void onProfileLoaded(UpdateProfile profile) {
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return steps;
    }

    @Test
    public void updateFromLocalFileAddsSignatures() throws Exception {
        File f = new File(context.getCacheDir(), "update.sdb");
        DeviceScanTest.write(f, NEW_LIST);
        DeviceScanTest.install(context, "com.example.notes");

        List<McsUpdateMgr.Status> steps = update(new McsUpdateHelper.UpdateRecord("UpdateManual",
                McsUpdateMgr.UpdateRequest.TYPE_CDAT, null, null, f.getPath()));

        assertEquals("[Connecting, Downloading, Installing, Succeeded]", steps.toString());
        assertTrue(updates.getUpdateVersion(), updates.getUpdateVersion().endsWith(".2000"));
        // The app's update observer records a successful check when the update ends.
        Settings2 settings = Settings2.getInstance(context);
        for (int i = 0; i < 200 && settings.getLong("UPDATE", "LastCheckDate", 0L) == 0L; i++) {
            Thread.sleep(100);
        }
        assertTrue(settings.getLong("UPDATE", "LastCheckDate", 0L) > 0L);
        List<Threat> threats = DeviceScanTest.scan(context, context.getCacheDir());
        assertEquals("app://com.example.notes", threats.get(0).getKey());
    }

    @Test
    public void updateWakeLockEndsAtItsTimeout() {
        // The app's update observer takes this lock with a timeout, in case the update never ends.
        new WakeLockManager().acquire(context, 1000L);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001L));
        assertFalse(lock.isHeld());
    }

    @Test
    public void updateWithOnlyABinaryUrlEnds() throws Exception {
        // A type other than CDAT goes online; this one passes no signature URL.
        List<McsUpdateMgr.Status> steps = update(new McsUpdateMgr.UpdateRequest(3, null, "http://127.0.0.1:9/mcs.bin", null));
        assertEquals(McsUpdateMgr.Status.Failed, steps.get(steps.size() - 1));
    }

    @Test
    public void updateFromServerAndFailureStatus() throws Exception {
        SignatureServerStandIn server = new SignatureServerStandIn();
        server.publish("vsm.sdb", NEW_LIST);
        try {
            List<McsUpdateMgr.Status> failed = update(new McsUpdateHelper.UpdateRecord("UpdateManual",
                    McsUpdateMgr.UpdateRequest.TYPE_ONLINE, server.url("/missing.sdb"), null, null));
            assertEquals(McsUpdateMgr.Status.Failed, failed.get(failed.size() - 1));

            List<McsUpdateMgr.Status> steps = update(new McsUpdateHelper.UpdateRecord("UpdateManual",
                    McsUpdateMgr.UpdateRequest.TYPE_ONLINE, server.url("/vsm.sdb"), null, null));
            assertEquals(McsUpdateMgr.Status.Succeeded, steps.get(steps.size() - 1));
            assertTrue(updates.getUpdateVersion().endsWith(".2000"));

            // A list of the version already loaded changes nothing: the loaded list stays.
            server.publish("same.sdb", "version 2000\npkg|com.example.memo|Android/MemoSpy.A|pup.spyware\n");
            DeviceScanTest.install(context, "com.example.notes");
            DeviceScanTest.install(context, "com.example.memo");
            update(new McsUpdateHelper.UpdateRecord("UpdateManual",
                    McsUpdateMgr.UpdateRequest.TYPE_ONLINE, server.url("/same.sdb"), null, null));
            List<String> found = new ArrayList<String>();
            for (Threat t : DeviceScanTest.scan(context, context.getCacheDir())) {
                found.add(t.getKey());
            }
            assertEquals("[app://com.example.notes]", found.toString());
        } finally {
            server.stop();
        }
    }
}
