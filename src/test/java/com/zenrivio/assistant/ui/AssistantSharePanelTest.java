package com.zenrivio.assistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AssistantSharePanelTest {
    /** Taps the memory row once the window shows it, and waits for the window to close and the clean to end. */
    private static void cleanMemory(Application app) throws InterruptedException {
        for (int i = 0; i < 1000 && AssistantPanelsTest.window(app, R.id.assistant_clean_memory) == null; i++) {
            FloatingIconTest.idle(1);
        }
        AssistantPanelsTest.window(app, R.id.assistant_clean_memory).findViewById(R.id.assistant_clean_memory).performClick();
        for (int i = 0; i < 1000 && (AssistantPanelsTest.window(app, R.id.assistant_clean_memory) != null
                || ProcessKiller.getInstance(app).getState() != ProcessKiller.CleanMemState.Idle); i++) {
            FloatingIconTest.idle(1);
        }
    }

    private static void front(MMSAccessibilityService service, String pkg, String cls) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        service.onAccessibilityEvent(event);
    }

    /** The user opens an app, then goes back to the home screen, where the icon shows again. */
    private static void leaveAndComeBack(Application app, MMSAccessibilityService service) throws InterruptedException {
        front(service, "com.example.game", "com.example.game.Main");
        for (int i = 0; i < 1000 && FloatingIconTest.iconWindow(app) != null; i++) {
            FloatingIconTest.idle(1);
        }
        front(service, "com.example.launcher", "com.example.launcher.Launcher");
        for (int i = 0; i < 1000 && FloatingIconTest.iconWindow(app) == null; i++) {
            FloatingIconTest.idle(1);
        }
    }

    @Test
    public void twoMemoryCleansWithAThresholdOfTwoOpenTheSharePanelWhenTheIconShowsAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // The share threshold of memory cleans is 2 (AssistantComponent sets it at the licence change).
        AssistantStorage.putInt(app, "widget_share_memory_threshold", 2);
        ActivityManager am = AssistantPanelsTest.tapIconWithMemoryFull(app);
        cleanMemory(app);
        View icon = FloatingIconTest.iconWindow(app);
        FloatingIconTest.touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        FloatingIconTest.touch(icon, MotionEvent.ACTION_UP, 10, 10);
        cleanMemory(app);

        // Memory is free again; the user leaves the home screen and comes back.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 1000L << 20;
        memory.availMem = 900L << 20;
        shadowOf(am).setMemoryInfo(memory);
        for (int i = 0; i < 1000 && StatusManager.getInstance(app).getStatus() != StatusManager.Status.Safe; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        MMSAccessibilityService service = Robolectric.setupService(MMSAccessibilityService.class);
        leaveAndComeBack(app, service);
        for (int i = 0; i < 1000 && AssistantPanelsTest.window(app, R.id.slide_content) == null; i++) {
            FloatingIconTest.idle(1);
        }

        ShareDetailsWindow panel = (ShareDetailsWindow) AssistantPanelsTest.details(app);
        assertEquals(app.getString(R.string.assistant_share_tip_for_popup),
                ((android.widget.TextView) panel.findViewById(R.id.positive)).getText().toString());
        panel.findViewById(R.id.positive).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.assistant_share_optimize_sl), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.assistant_share_optimize_body), send.getStringExtra(Intent.EXTRA_TEXT));

        // Shown once: the next return to the home screen opens no panel.
        leaveAndComeBack(app, service);
        FloatingIconTest.idle(3);
        assertNull(AssistantPanelsTest.window(app, R.id.slide_content));
    }
}
