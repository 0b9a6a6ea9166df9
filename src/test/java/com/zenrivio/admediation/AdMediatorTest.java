package com.zenrivio.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.admediation.activities.DiscoveryPageActivity;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.views.AdViewFactory;
import com.zenrivio.admediation.views.AdView;
import com.zenrivio.resources.R;

import offerserver.OfferServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMediatorTest implements AdLoader.AdListener {
    private OfferServerStandIn server;
    private Application app;
    private Ad loaded;
    private AdError failed;
    private int failures;

    @Override
    public void onAdLoaded(Ad ad) {
        loaded = ad;
    }

    @Override
    public void onAdFailed(String placementId, AdError error) {
        failed = error;
        failures++;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        server = new OfferServerStandIn();
        server.putOffer("discover", OfferServerStandIn.zip(
                "discover/", "",
                "discover/discover.json", "{\"discover_category\":[{\"\":\"security\",\"icon\":\"icon.png\"}]}",
                "discover/2_click_strings.json", "{\"discover_title\":\"Security news\"}"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void load(String placement) throws Exception {
        AdMediator mediator = new AdMediator(app);
        mediator.setListener(this);
        mediator.loadAd(placement, 3, false);
        OfferSettings.waitFor(() -> loaded != null || failed != null);
    }

    @Test
    public void directOfferIsDownloadedRenderedAndCounted() throws Exception {
        OfferSettings.configure(app, server);
        load("home_screen");

        assertNotNull(loaded);
        AdInfoImpl ad = (AdInfoImpl) loaded;
        assertEquals("discover", ad.getOfferId());
        assertEquals(AdNetwork.Type.DIRECT, ad.getAdNetwork());
        assertTrue(ad.getRecommendedViews().contains(AdView.Type.SUPPORTED_VIEW_TYPE_DISCOVER));
        assertTrue(server.requests.contains("/offers/discover.zip"));

        ViewGroup parent = new FrameLayout(app);
        View view = LayoutInflater.from(app).inflate(R.layout.ad_inapp_home_screen_layout, parent, false);
        View shown = new AdViewFactory().render(app, parent, view, ad, "1", null);
        assertEquals("Security news", ((TextView) shown.findViewWithTag("title")).getText().toString());

        AdOfferStore store = new AdOfferStore(app);
        OfferSettings.waitFor(() -> store.getImpressionCountValue("discover_impression_count") == 1);
        assertEquals(1, store.getImpressionCountValue("discover_impression_count"));
        shown.performClick();
        assertEquals(1, store.getClickCount("discover").intValue());
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(DiscoveryPageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void placementWithoutOffersGetsNoFill() throws Exception {
        OfferSettings.configure(app, server);
        load("unknown_placement");
        assertEquals(AdError.NO_OFFER, failed);
    }

    @Test
    public void adsSwitchedOffGetNothing() throws Exception {
        OfferSettings.configure(app, server, "show_ads", "false");
        load("home_screen");
        assertEquals(AdError.NO_ADS_FOR_USER, failed);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void directFailureAfterTheTimeoutIsNotReportedAgain() throws Exception {
        OfferSettings.configure(app, server, "timeout_period", "0", "storage_url", server.url("gone/"));
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        AdMediator mediator = new AdMediator(app);
        mediator.setListener(this);
        mediator.loadAd("home_screen", 3, false);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdError.TIMEOUT, failed);
        // The download then finds no offer and the direct network reports it.
        for (int i = 0; i < background.size(); i++) {
            background.get(i).run();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures);
    }

    @Test
    public void cachedOfferIsShownOfflineWhenItsIndexIsAWeekOld() throws Exception {
        OfferSettings.configure(app, server);
        load("home_screen");
        AdOfferStore store = new AdOfferStore(app);
        OfferSettings.waitFor(() -> store.getIndexFileModifiedTime() != 0);
        store.setIndexFileModifiedTime(System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L);
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        loaded = null;
        load("home_screen");
        assertNull(failed);
        assertNotNull(loaded);
    }

    @Test
    public void offerWithoutItsOfferFileRendersWithoutIcons() throws Exception {
        server.putOffer("discover", OfferServerStandIn.zip(
                "discover/", "",
                "discover/2_click_strings.json", "{\"discover_title\":\"Security news\"}"));
        OfferSettings.configure(app, server);
        load("home_screen");
        ViewGroup parent = new FrameLayout(app);
        View view = LayoutInflater.from(app).inflate(R.layout.monetization_custom_layout, parent, false);
        View shown = new AdViewFactory().render(app, parent, view, (AdInfoImpl) loaded, "1", null);
        assertEquals("Security news", ((TextView) shown.findViewWithTag("title")).getText().toString());
    }
}
