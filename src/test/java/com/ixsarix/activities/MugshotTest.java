package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.ixsarix.utils.QuaveVexIntents;
import commandserver.CommandServerStandIn;
import com.zenrivio.commandService.ServerCommandService;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** The snapshot a MESSAGE command asks for: the receiver opens the camera screen, whose front photo goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class MugshotTest {

    @Test
    public void snapshotBroadcastTakesTheFrontPhotoAndUploadsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommandServerStandIn server = new CommandServerStandIn("#W", "K1", "secret");
        try {
            ConfigManager config = server.configure(app);
            long now = System.currentTimeMillis();
            config.updateSubscription(ConfigManager.LICENSE_PAID, 365, now, now, false);
            config.persistFeatureFlags();
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, front);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);

            app.sendBroadcast(QuaveVexIntents.SNAPSHOT_CLICK.getIntent(app));
            shadowOf(Looper.getMainLooper()).idle();
            Intent camera = shadowOf(app).getNextStartedActivity();
            assertEquals(DummyActivity.class.getName(), camera.getComponent().getClassName());
            Robolectric.buildActivity(DummyActivity.class, camera).create();
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());

            boolean uploaded = false;
            for (int i = 0; i < 200 && !uploaded; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    if (QuaveVexIntents.SEND_CMDS_TO_SERVER.toString().equals(started.getAction())) {
                        Robolectric.buildService(ServerCommandService.class, started).create().startCommand(0, 1);
                    }
                }
                for (String command : server.commands) {
                    uploaded |= command.startsWith("datapost?f=mugshot_");
                }
            }
            assertTrue(server.commands.toString(), uploaded);
        } finally {
            server.stop();
        }
    }
}
