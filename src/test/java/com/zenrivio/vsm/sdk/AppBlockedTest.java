package com.zenrivio.vsm.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.monitor.TopAppMonitorTest;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.endprotection.VSMAppBlocked;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The block screen over a malicious app that comes to the foreground (its own class: the
 * foreground monitor is process-wide).
 */
@RunWith(RobolectricTestRunner.class)
public class AppBlockedTest {
    @Test
    public void maliciousAppInTheForegroundGetsTheBlockScreen() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        DeviceScanTest.install(context, "com.example.fakebank");
        DeviceScanTest.scan(context, new File(context.getCacheDir(), "none"));
        // The foreground app is known through the app's accessibility service.
        TopAppMonitorTest.enableAccessibilityService(context);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.fakebank");
        event.setClassName("com.example.fakebank.MainActivity");
        Robolectric.setupService(MMSAccessibilityService.class).onAccessibilityEvent(event);

        Intent blocked = null;
        for (int i = 0; i < 1000 && blocked == null; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            blocked = shadowOf(context).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals("mcafee.intent.action.vsm.VSMAppBlocked", blocked.getAction());
        VSMAppBlocked screen = Robolectric.buildActivity(VSMAppBlocked.class, blocked).setup().get();
        assertEquals("com.example.fakebank", ((TextView) screen.findViewById(R.id.app_blocked_name)).getText().toString());
    }
}
