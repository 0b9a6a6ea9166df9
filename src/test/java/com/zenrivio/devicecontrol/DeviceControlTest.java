package com.zenrivio.devicecontrol;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.devicecontrol.manager.DeviceControlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device control (component "dc") starts with the app, its feature (aa) being one that every licence gives. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    @Test
    public void deviceControlStartsWithTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        assertTrue(DeviceControlManager.getInstance(app).isEnabled());
    }
}
