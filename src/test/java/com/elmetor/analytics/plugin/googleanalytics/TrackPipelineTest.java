package com.elmetor.analytics.plugin.googleanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.broadcast.Broadcaster;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrackPipelineTest {

    private static List<Map<String, String>> hits() {
        Broadcaster b = (Broadcaster) AnalyticsContext.getInstance().getBroadcaster();
        return ((GoogleAnalyticsSinkPlugin) b.sinks.get(0)).tracker.hits;
    }

    @Test
    public void eventsReachTheConfiguredSinkUnlessFiltered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Track.initialize(context, new JsonConfigurationManager(
                new InputStreamReader(context.getAssets().open("analytics.configuration"))));

        Track.event("ads_direct_request").category("Ads").action("Ad Requested")
                .value(3).interactive(false).feature("Monetization").finish();
        Track.screen("Home").finish();

        List<Map<String, String>> hits = hits();
        assertEquals(2, hits.size());
        Map<String, String> hit = hits.get(0);
        assertEquals("event", hit.get("&t"));
        assertEquals("Ads", hit.get("&ec"));
        assertEquals("3", hit.get("&ev"));
        assertEquals("1", hit.get("&ni"));
        assertEquals("Monetization", hit.get("&cd2"));
        assertEquals("screenview", hits.get(1).get("&t"));
        assertEquals("Home", hits.get(1).get("&cd"));
    }

    @Test
    public void filtersIncludeOrExcludeMatchingEvents() throws Exception {
        for (String type : new String[] {"include", "exclude"}) {
            Track.initialize(RuntimeEnvironment.getApplication(), new JsonConfigurationManager(
                    "{\"telemetrySinks\": [{\"name\": \"GA\", \"typeFullName\": \""
                    + GoogleAnalyticsSinkPlugin.class.getName() + "\", \"options\": {\"trackerId\": \"T\"},"
                    + "\"filter\": {\"type\": \"" + type + "\", \"conditions\": [{\"attributeKey\": \"Event.Feature\", \"regex\": \"debug.*\"}]}}]}"));
            Track.event("a").feature("Debug tools").finish();
            Track.event("b").feature("Ads").finish();
            assertEquals(1, hits().size());
            assertEquals(type.equals("include") ? "a" : "b", hits().get(0).get("&cd1"));
        }
    }

    @Test
    public void badConfigurationsFailInitialization() {
        String[] configs = {
                "{\"telemetrySinks\": []}",
                "{\"telemetrySinks\": [{\"name\": \"GA\", \"typeFullName\": \"" + GoogleAnalyticsSinkPlugin.class.getName()
                        + "\", \"options\": {}}]}",
                "{\"telemetrySinks\": [{\"typeFullName\": \"java.lang.String\"}]}",
        };
        for (String config : configs) {
            try {
                Track.initialize(RuntimeEnvironment.getApplication(), new JsonConfigurationManager(config));
                fail(config);
            } catch (InitializationException expected) {
            }
        }
    }
}
