package com.zenrivio.floatingwindow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.monitor.TopAppMonitorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenDeciderTest {
    private static void front(MMSAccessibilityService service, String pkg, String cls, HomeScreenDecider decider,
                              boolean home) throws InterruptedException {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        service.onAccessibilityEvent(event);
        for (int i = 0; i < 1000 && decider.isHome() != home; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** A launcher app is installed and the app's accessibility service runs, as on a device. */
    public static MMSAccessibilityService launcherAndAccessibility(Application app) {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        TopAppMonitorTest.enableAccessibilityService(app);
        return Robolectric.setupService(MMSAccessibilityService.class);
    }

    @Test
    public void homeIsTheLauncherInFront() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        MMSAccessibilityService service = launcherAndAccessibility(app);

        HomeScreenDecider decider = HomeScreenDecider.getInstance(app);
        decider.start();
        front(service, "com.example.launcher", "com.example.launcher.Launcher", decider, true);
        assertTrue(decider.isHome());
        front(service, "com.example.mail", "com.example.mail.Inbox", decider, false);
        assertFalse(decider.isHome());
    }
}
