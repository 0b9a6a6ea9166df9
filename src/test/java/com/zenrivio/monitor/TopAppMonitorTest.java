package com.zenrivio.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.monitor.AppMonitorPolicy.MonitorPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TopAppMonitorTest {
    /** Turns the app's accessibility service on in the system settings, as the user does. */
    public static void enableAccessibilityService(Context context) {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                context.getPackageName() + "/" + MMSAccessibilityService.class.getName());
    }

    @Test
    public void topAppComesFromTheAccessibilityServiceOnceItIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // Without the app's accessibility service the foreground app cannot be known here.
        assertEquals(MonitorPolicy.POLICY_UNAVAILABLE, AppMonitorPolicy.getInstance(app).getMonitorPolicy());

        enableAccessibilityService(app);
        assertEquals(MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE, AppMonitorPolicy.getInstance(app).getMonitorPolicy());

        TopAppMonitor monitor = TopAppMonitor.getInstance(app);
        final AtomicReference<String> top = new AtomicReference<>();
        monitor.registerListener2(state -> {
            top.set(state.topPackage);
            return true;
        }, 0);
        MMSAccessibilityService service = Robolectric.setupService(MMSAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.banking");
        event.setClassName("com.example.banking.MainActivity");
        service.onAccessibilityEvent(event);
        waitFor(top, "com.example.banking");
        assertEquals("com.example.banking", top.get());
        assertEquals(MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE, monitor.getTopAppState().policy);

        // Screen off: the screen monitor stops the polling and listeners get an empty state.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(top, null);
        assertNull(top.get());
        // Screen on: polling resumes from the last accessibility event.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(top, "com.example.banking");
        assertEquals("com.example.banking", top.get());
    }

    private static void waitFor(AtomicReference<String> top, String expected) throws InterruptedException {
        for (int i = 0; i < 1000 && !java.util.Objects.equals(expected, top.get()); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
