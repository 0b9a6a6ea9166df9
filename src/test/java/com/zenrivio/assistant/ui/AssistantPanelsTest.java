package com.zenrivio.assistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.floatingwindow.HomeScreenDeciderTest;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.resources.R;
import com.zenrivio.utils.InitScanController;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AssistantPanelsTest {
    /** The window holding a view of this id, or null. */
    static View window(Application app, int id) {
        for (View v : FloatingIconTest.windows(app)) {
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        return null;
    }

    /** A paid app on the home screen with memory nearly full (and the states named Reminding): the assistant's icon, tapped. */
    static ActivityManager tapIconWithMemoryFull(Application app, String... alsoReminding) throws InterruptedException {
        MMSAccessibilityService service = HomeScreenDeciderTest.launcherAndAccessibility(app);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 1000L << 20;
        memory.availMem = 100L << 20;
        shadowOf(am).setMemoryInfo(memory);
        RunningAppProcessInfo game = new RunningAppProcessInfo("com.example.game", 1, new String[] {"com.example.game"});
        game.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Arrays.asList(game));
        app.getSharedPreferences("ap_state", Context.MODE_PRIVATE).edit().putInt("first_run_state", 2).commit();
        InitScanController.getInstance(app).updateScanFlag(3);
        AccessibilityEvent home = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        home.setPackageName("com.example.launcher");
        home.setClassName("com.example.launcher.Launcher");
        service.onAccessibilityEvent(home);
        ConfigManager.getInstance(app).updateSubscription(ConfigManager.LICENSE_PAID, 30, 0, System.currentTimeMillis(), true);
        new ComponentRegistrar(app).notifyLicenseChanged();
        for (int i = 0; i < 1000 && FloatingIconTest.iconWindow(app) == null; i++) {
            FloatingIconTest.idle(1);
        }
        // The check-up reads the memory (and the other states asked for) again within its minute.
        java.util.List<String> uris = new java.util.ArrayList<String>(Arrays.asList(alsoReminding));
        uris.add(0, "memory_usage");
        for (String uri : uris) {
            for (int i = 0; i < 1000 && StatusManager.getInstance(app).getUriStatus(uri) != StatusManager.Status.Reminding; i++) {
                ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
                Thread.sleep(20);
            }
        }
        View icon = FloatingIconTest.iconWindow(app);
        FloatingIconTest.touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        FloatingIconTest.touch(icon, MotionEvent.ACTION_UP, 10, 10);
        FloatingIconTest.idle(3);
        return am;
    }

    /** The detail view the window shows, once its list (if any) has loaded. */
    static View details(Application app) throws InterruptedException {
        View panel = window(app, R.id.slide_content);
        View details = ((ViewGroup) panel.findViewById(R.id.slide_content)).getChildAt(0);
        for (int i = 0; i < 1000 && details.findViewById(R.id.loading_panel).getVisibility() != View.GONE; i++) {
            FloatingIconTest.idle(1);
        }
        return details;
    }

    @Test
    public void withMemoryNearlyFullTheIconOpensTheMemoryRowWhichCleansIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        ActivityManager am = tapIconWithMemoryFull(app);

        View panel = window(app, R.id.assistant_clean_memory);
        assertNotNull(panel);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.icon_reminder).getVisibility());
        panel.findViewById(R.id.assistant_clean_memory).performClick();
        for (int i = 0; i < 1000 && window(app, R.id.assistant_clean_memory) != null; i++) {
            FloatingIconTest.idle(1);
        }
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertEquals(app.getString(R.string.assistant_memory_cleanup, 1), ShadowToast.getTextOfLatestToast());
        assertNull(window(app, R.id.assistant_clean_memory));
    }
}
