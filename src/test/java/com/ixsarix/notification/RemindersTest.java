package com.ixsarix.notification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;

import com.ixsarix.core.SystemEventsTest;
import com.quavevex.suite.core.WSDeviceReceiver;
import com.zenrivio.activation.fragments.OneClickDownloadState;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The anti-theft component (framework item "ws") starts the reminders of the missing-device screens. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /** Waits for the tray's refreshes (they run on the task executor) until the entry is there, or gone. */
    static void awaitInTray(Application app, int idRes, boolean shown) throws Exception {
        int id = app.getResources().getInteger(idRes);
        for (int i = 0; i < 400 && (NotificationTray.getInstance(app).getNotification(id) != null) != shown; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (shown) {
            assertNotNull(NotificationTray.getInstance(app).getNotification(id));
        } else {
            assertNull(NotificationTray.getInstance(app).getNotification(id));
        }
    }

    @Test
    public void theAppStartShowsTheRemindersAndTheLicenceBringsTheLicensedOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        awaitInTray(app, R.integer.ws_ntf_missing_permission_id, true);

        StateManager.getInstance(app).setBooleanPref("user_registered", true);
        ConfigManager config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED, "true");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, WSDeviceReceiver.class));
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front);
        SystemEventsTest.activatePaid();
        new ComponentRegistrar(app).notifyLicenseChanged();
        awaitInTray(app, R.integer.ws_ntf_security_question_reminder, true);
        awaitInTray(app, R.integer.ws_ntf_lock_id, true);
        OneClickDownloadState.getInstance(app).setState(2);
        awaitInTray(app, R.integer.ws_ntf_one_click_download_id, true);
    }
}
