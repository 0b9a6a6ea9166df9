package com.zenrivio.assistant.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.assistant.AssistantManager;
import com.zenrivio.floatingwindow.HomeScreenDeciderTest;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.utils.InitScanController;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistantIconTest {
    private static View iconAfterIdle(Application app, boolean shown) throws InterruptedException {
        for (int i = 0; i < 1000 && (FloatingIconTest.iconWindow(app) != null) != shown; i++) {
            FloatingIconTest.idle(1);
        }
        return FloatingIconTest.iconWindow(app);
    }

    @Test
    public void iconShowsOnTheHomeScreenOnceLicensedAndGoesWithItsSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        MMSAccessibilityService service = HomeScreenDeciderTest.launcherAndAccessibility(app);
        AccessibilityEvent home = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        home.setPackageName("com.example.launcher");
        home.setClassName("com.example.launcher.Launcher");
        service.onAccessibilityEvent(home);
        // Memory is nearly full; the first scans of apps and files are done.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 1000L << 20;
        memory.availMem = 100L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        app.getSharedPreferences("ap_state", Context.MODE_PRIVATE).edit().putInt("first_run_state", 2).commit();
        InitScanController.getInstance(app).updateScanFlag(3);

        // Without the licence the assistant stays away.
        assertNull(iconAfterIdle(app, false));
        ConfigManager.getInstance(app).updateSubscription(ConfigManager.LICENSE_PAID, 30, 0, System.currentTimeMillis(), true);
        new ComponentRegistrar(app).notifyLicenseChanged();
        assertNotNull(iconAfterIdle(app, true));

        // The user's setting turns it off.
        AssistantManager.setFloatWindowEnabled(app, false);
        assertNull(iconAfterIdle(app, false));
    }
}
