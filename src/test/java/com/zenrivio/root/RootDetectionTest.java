package com.zenrivio.root;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.zenrivio.android.framework.AppStart;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The root check that the licensed virus scan runs at the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class RootDetectionTest {
    @Test
    public void buildSignedWithTestKeysGetsTheRootNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        int id = app.getResources().getInteger(R.integer.vsm_ntf_id_root_detect);
        Thread.sleep(500);
        assertNull(NotificationTray.getInstance(app).getNotification(id));

        ShadowBuild.setTags("release-keys,test-keys");
        AppStart.restart();
        for (int i = 0; i < 200 && NotificationTray.getInstance(app).getNotification(id) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(NotificationTray.getInstance(app).getNotification(id));
    }
}
