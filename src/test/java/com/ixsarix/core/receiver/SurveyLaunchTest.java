package com.ixsarix.core.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.ixsarix.core.SystemEventsTest;
import com.zenrivio.app.MainActivity;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.monitor.TopAppMonitorTest;
import com.zenrivio.wsstorage.ConfigManager;

import surveyserver.SurveyServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen asks for the survey at each start (SURVEY_LAUNCH); the survey server is asked
 * from the third start of an eligible install, and its yes opens the survey screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyLaunchTest {

    private SurveyServerStandIn server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void thirdMainScreenStartOfAStoreInstallOpensTheSurveyTheServerGrants() throws Exception {
        Application app = SystemEventsTest.activatePaid();
        server = new SurveyServerStandIn("survey-key");
        server.places = 1;
        ConfigManager config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.ENC_BASE_KEY, "survey-key");
        config.setValue(ConfigManager.Configuration.NPS_TRAFFIC_STATUS_URL, server.url("/status"));
        app.getSharedPreferences("ws_config", 0).edit().putString("surveyUrl", "https://survey.example/s")
                .putString("surveyLocaleMap", "{\"en-us\":\"H1\"}").commit();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // The survey opens only over the app itself: the accessibility service tells the top app.
        TopAppMonitorTest.enableAccessibilityService(app);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(app.getPackageName());
        event.setClassName(MainActivity.class.getName());
        Robolectric.setupService(MMSAccessibilityService.class).onAccessibilityEvent(event);

        Intent main = new Intent("mcafee.intent.action.main").setPackage(app.getPackageName());
        for (int start = 1; start <= 2; start++) {
            Robolectric.buildActivity(MainActivity.class, main).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        assertEquals(0, server.requests.size());
        shadowOf(app).clearNextStartedActivities();

        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent survey = null;
        for (int i = 0; i < 200 && survey == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            for (Intent next; survey == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                survey = "mcafee.intent.action.survey".equals(next.getAction()) ? next : null;
            }
        }
        assertEquals(1, server.requests.size());
        assertEquals("H1", survey.getStringExtra("survey_hash"));
    }
}
