package com.zenrivio.so.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorberia.service.WearableCommandsTest.Watch;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SOWearStatusTest {
    @Test
    public void mainScreenSendsTheBatteryOptimizedTipToTheWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        Robolectric.buildService(Watch.class).create();
        Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup();
        // The battery is not low and the phone not charging: the watch gets the optimized tip (action 7)
        // (the main screen's other sends may follow it on the same path).
        for (int i = 0; i < 1000 && !Watch.actions.contains(7); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Watch.actions.toString(), Watch.actions.contains(7));
    }
}
