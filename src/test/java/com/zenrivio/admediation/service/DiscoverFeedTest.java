package com.zenrivio.admediation.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.admediation.AppInitializer;
import com.zenrivio.admediation.OfferSettings;
import com.zenrivio.admediation.R;
import com.zenrivio.admediation.activities.DiscoveryPageActivity;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;

import offerserver.OfferServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFeedTest {
    private OfferServerStandIn server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedsAreFetchedListedAndOpenedInACustomTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        server = new OfferServerStandIn();
        OfferSettings.configure(app, server);
        server.files.put("/news?source=tech-news", ("{\"source\":\"tech-news\",\"articles\":[{\"title\":\"Phones get safer\","
                + "\"description\":\"d\",\"url\":\" https://news.example/a \",\"urlToImage\":\"" + server.url("a.png") + "\"}]}").getBytes());
        server.files.put("/feed?count=10", ("[{\"title\":\"Best antivirus\",\"thumbnail\":\"" + server.url("b.png") + "\","
                + "\"article_link\":\"https://news.example/b\",\"published_time\":1500},{\"title\":\"No link\"}]").getBytes());

        Shadows.shadowOf(app).clearStartedServices();
        AppInitializer.setDiscoverEnabled(true);
        AppInitializer.start(app);
        Intent sync = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DiscoverDataSynchService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(DiscoverDataSynchService.class, sync).create().get().onHandleIntent(sync);
        OfferSettings.waitFor(() -> ConfigurationRegistry.getPreferences()
                .getStringSet("tech_success_sources", null) != null);

        DiscoveryPageActivity activity = Robolectric.buildActivity(DiscoveryPageActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.discovery_list);
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Phones get safer", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        list.getChildAt(0).performClick();
        Intent tab = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://news.example/a"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
