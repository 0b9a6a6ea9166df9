package com.ixsarix.core.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.ixsarix.core.SystemEventsTest;
import com.sun.net.httpserver.HttpServer;
import com.zenrivio.app.MainActivity;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.monitor.TopAppMonitorTest;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The main screen asks for the survey at each start (SURVEY_LAUNCH); the survey server is asked
 * from the third start of an eligible install, and its yes opens the survey screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyLaunchTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void thirdMainScreenStartOfAStoreInstallOpensTheSurveyTheServerGrants() throws Exception {
        Application app = SystemEventsTest.activatePaid();
        final AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = "{\"status\":\"true\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ConfigManager config = ConfigManager.getInstance(app);
        config.setValue(ConfigManager.Configuration.NPS_TRAFFIC_STATUS_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/status");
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
        assertEquals(0, asked.get());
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
        assertEquals(1, asked.get());
        assertEquals("H1", survey.getStringExtra("survey_hash"));
    }
}
