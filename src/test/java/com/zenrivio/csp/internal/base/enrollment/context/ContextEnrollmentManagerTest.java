package com.zenrivio.csp.internal.base.enrollment.context;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs in its own JVM, where the SDK has not started: its scheduler holds no upload task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContextEnrollmentManagerTest {
    @Test
    public void appStatusChangeOrEnrollmentDataWithoutTheSchedulersUploadTaskFails() {
        ContextEnrollmentManager manager = new ContextEnrollmentManager(RuntimeEnvironment.getApplication());
        assertEquals(false, manager.updateAppStatus("status-app", "installed"));
        assertEquals(false, manager.setEnrollmentData("data-app", "{\"package_id\":\"p\"}", true));
    }
}
