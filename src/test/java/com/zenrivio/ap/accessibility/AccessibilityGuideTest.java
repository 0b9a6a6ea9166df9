package com.zenrivio.ap.accessibility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppMonitorTest;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The accessibility guide that features open ("mcafee.intent.action.accessibility_guide"): it
 * sends the user to the system's accessibility settings and, once the service is on, back to
 * the screen that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityGuideTest {
    @Test
    public void guideLeadsToTheSettingsAndBackOnceTheServiceIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        Intent guide = new Intent("mcafee.intent.action.accessibility_guide").setPackage(app.getPackageName())
                .putExtra("title", "Lock apps").putExtra("desc", "Needs accessibility").putExtra("steps", "Turn it on")
                .putExtra("product-name", "Suite").putExtra("base-activity", new Intent("mcafee.intent.action.main"));
        AccessibilityGuideActivity screen = Robolectric.buildActivity(AccessibilityGuideActivity.class, guide).setup().get();
        assertEquals("Lock apps", ((TextView) screen.findViewById(R.id.accessibility_title)).getText().toString());

        screen.findViewById(R.id.accessibility_centerBtn).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        TopAppMonitorTest.enableAccessibilityService(app);
        // The system connects the service; the foreground monitor hears of it.
        TopAppMonitor.getInstance(app).onAccessibilityServiceStatusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mcafee.intent.action.main", shadowOf(screen).getNextStartedActivity().getAction());
    }
}
