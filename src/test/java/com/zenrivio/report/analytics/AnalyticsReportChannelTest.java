package com.zenrivio.report.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.broadcast.Broadcaster;
import com.elmetor.analytics.framework.sink.TelemetrySink;
import com.google.android.gms.analytics.Tracker;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.StateManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReportChannelTest {

    public static List<Map<String, String>> hits() throws Exception {
        TelemetrySink sink = (TelemetrySink) ((Broadcaster) AnalyticsContext.getInstance().getBroadcaster()).sinks.get(0);
        Field field = sink.getClass().getDeclaredField("tracker");
        field.setAccessible(true);
        return ((Tracker) field.get(sink)).hits;
    }

    @Test
    public void appReportsReachTheAnalyticsSinksOnceTheEulaIsAccepted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        ReportManager2 reports = new ReportManagerDelegate(app);
        assertFalse(reports.isAvailable2());

        StateManager.getInstance(app).setBooleanPref("user_accepted_eula", true);
        // The channels end their start on the thread that first asked for reporting.
        for (int i = 0; i < 800 && !reports.isAvailable2(); i++) {
            Thread.sleep(25);
        }
        assertTrue(reports.isAvailable2());
        ReportBuilder.reportScreen(app, "Home", "General", "launch", null, true);
        // The settings screen reports that it needs a permission, and nothing of how it was opened.
        ReportBuilder.reportScreen(app, "Settings - Main Screen", "General", null, Boolean.TRUE, null);
        Report report = ReportBuilder.create("event");
        report.putField("idio", "data_monetization_eligible");
        report.putField("category", "Data Monetization");
        report.putField("value", "7");
        report.putField("interactive", "false");
        report.putField("userInitiated", "true");
        report.putField("Ads.Network", "Direct");
        reports.report2(report);

        // The app's own reports (the start's among them) may come too: these three are the test's.
        Map<String, String> screen = null;
        Map<String, String> hit = null;
        Map<String, String> settings = null;
        for (Map<String, String> h : new ArrayList<>(hits())) {
            screen = "Home".equals(h.get("&cd")) ? h : screen;
            settings = "Settings - Main Screen".equals(h.get("&cd")) ? h : settings;
            hit = "data_monetization_eligible".equals(h.get("&cd1")) ? h : hit;
        }
        assertEquals("screenview", screen.get("&t"));
        assertEquals("General", screen.get("&cd2"));
        assertEquals("true", settings.get("needPermission"));
        assertNull(settings.get("&cd7"));
        assertEquals("data_monetization_eligible", hit.get("&cd1"));
        assertEquals("Data Monetization", hit.get("&ec"));
        assertEquals("7", hit.get("&ev"));
        assertEquals("1", hit.get("&ni"));
        assertEquals("User Initiated", hit.get("&cd7"));
        assertEquals("Direct", hit.get("Ads.Network"));
    }
}
