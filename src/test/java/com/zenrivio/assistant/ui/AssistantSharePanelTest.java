package com.zenrivio.assistant.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.floatingwindow.HomeScreenDeciderTest;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistantSharePanelTest {
    @Test
    public void afterAShareTriggerTheIconOpensTheSharePanelWhichSharesItsTexts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // Memory cleans reached the share threshold, and a clean was the last thing made safe.
        ShareManager.getInstance(app).setThreshold("widget_memory_share", 1);
        ShareManager.getInstance(app).increaseCount("widget_memory_share", 1);
        AssistantStorage.putString(app, "last_safe_uri", "memory_usage");
        MMSAccessibilityService service = HomeScreenDeciderTest.launcherAndAccessibility(app);
        FloatingWindowManager.getInstance(app).start();
        AccessibilityEvent home = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        home.setPackageName("com.example.launcher");
        home.setClassName("com.example.launcher.Launcher");
        service.onAccessibilityEvent(home);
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
    }
}
