package com.quavevex.suite.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixsarix.core.SystemEventsTest;
import com.zenrivio.datareport.DataMonetizationSettings;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityGuideTest {

    @Test
    public void consentRecordedFromTheMainScreenLeadsToTheAccessibilityGuideOfTheFeaturesThatNeedIt() {
        Application app = SystemEventsTest.activatePaid();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();

        // The consent is recorded as the main screen's consent dialog records it (data reporting
        // itself stays off).
        DataMonetizationSettings.putString(app, "acceptance_trigger", "trigger_mainscreen");
        DataMonetizationSettings.putInt(app, "monetization_acc_status", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals("mcafee.intent.action.accessibility_guide", guide.getAction());
        // App lock and web security both wait for the accessibility service.
        assertEquals(app.getString(R.string.title_enable_accessibility), guide.getStringExtra("title"));
        assertEquals(new Intent("mcafee.intent.action.main").getAction(),
                ((Intent) guide.getParcelableExtra("base-activity")).getAction());
    }
}
