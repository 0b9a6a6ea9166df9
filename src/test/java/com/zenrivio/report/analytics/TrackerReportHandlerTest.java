package com.zenrivio.report.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.broadcast.Broadcaster;
import com.elmetor.analytics.framework.sink.TelemetrySink;
import com.google.android.gms.analytics.Tracker;
import com.zenrivio.report.Report;
import com.zenrivio.report.builder.ReportBuilder;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrackerReportHandlerTest {

    @Test
    public void legacyReportFieldsBecomeTrackerCalls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Track.initialize(context, new JsonConfigurationManager(
                new InputStreamReader(context.getAssets().open("analytics.configuration"))));

        Report report = ReportBuilder.create("event");
        report.putField("idio", "data_monetization_eligible");
        report.putField("category", "Data Monetization");
        report.putField("value", "7");
        report.putField("interactive", "false");
        report.putField("userInitiated", "true");
        report.putField("Ads.Network", "Direct");
        new TrackerReportHandler(Track.class.getMethod("event", String.class)).handle(report);

        TelemetrySink sink = (TelemetrySink) ((Broadcaster) AnalyticsContext.getInstance().getBroadcaster()).sinks.get(0);
        Field field = sink.getClass().getDeclaredField("tracker");
        field.setAccessible(true);
        List<Map<String, String>> hits = ((Tracker) field.get(sink)).hits;
        assertEquals(1, hits.size());
        Map<String, String> hit = hits.get(0);
        assertEquals("data_monetization_eligible", hit.get("&cd1"));
        assertEquals("Data Monetization", hit.get("&ec"));
        assertEquals("7", hit.get("&ev"));
        assertEquals("1", hit.get("&ni"));
        assertEquals("User Initiated", hit.get("&cd7"));
        assertEquals("Direct", hit.get("Ads.Network"));
    }
}
