package com.zenrivio.cleaner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.monitor.TopAppMonitorTest;
import com.zenrivio.sc.CleanManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppUsageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private long lastUse(String pkg) {
        // A package never seen comes back with time 0.
        return CleanManager.getInstance(app).getAppCleaner().getInstalledAppUsage(Arrays.asList(pkg)).get(0).usageTime;
    }

    private void waitFor(String pkg, boolean known) throws Exception {
        for (int i = 0; i < 1000 && (lastUse(pkg) > 0) != known; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void installsAndForegroundUseDateEachAppSoTheLongUnusedOnesStandOut() throws Exception {
        // SCComponent (the storage cleaner's licence being on) enables the app usage recorder.
        FrameworkManager.getInstance(app).awaitInitialization();
        for (String pkg : new String[] {"com.example.old", "com.example.used"}) {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
            waitFor(pkg, true);
        }
        long installed = lastUse("com.example.old");
        long usedInstalled = lastUse("com.example.used");
        assertTrue(installed > 0 && usedInstalled >= installed);

        // Later the user turns the screen on and opens one of them (seen through the app's
        // accessibility service).
        Thread.sleep(50);
        TopAppMonitorTest.enableAccessibilityService(app);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.used");
        event.setClassName("com.example.used.MainActivity");
        Robolectric.setupService(MMSAccessibilityService.class).onAccessibilityEvent(event);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        for (int i = 0; i < 1000 && lastUse("com.example.used") == usedInstalled; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(installed, lastUse("com.example.old"));
        assertTrue(lastUse("com.example.used") >= usedInstalled + 50);

        // An uninstalled app is no longer suggested.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.old")));
        waitFor("com.example.old", false);
        assertEquals(0, lastUse("com.example.old"));
    }
}
