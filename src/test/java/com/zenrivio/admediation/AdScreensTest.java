package com.zenrivio.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.fragments.HomeScreenAdFragment;
import com.zenrivio.activity.StorageCleanAfterTaskActivity;
import com.zenrivio.admediation.activities.DiscoveryPageActivity;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.android.framework.AppStart;
import com.zenrivio.app.MainActivity;
import com.zenrivio.component.MonetizationUtil;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import monetizationserver.MonetizationServerStandIn;
import offerserver.OfferServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ads the app shows from its start: the home-screen ad and the after-task screens. */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
    private OfferServerStandIn server;
    private MonetizationServerStandIn monetizationServer;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // No Play services on this device: binding their advertising-id service fails, as it does
        // on a device without them (Robolectric would connect it with no binder).
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Each test is a new start of the app: the framework and the process-wide monetization flag afresh.
        AppStart.restart();
        MonetizationUtil.setInitialized(false);
        server = new OfferServerStandIn();
        server.putOffer("discover", OfferServerStandIn.zip(
                "discover/", "",
                "discover/discover.json", "{\"discover_category\":[{\"\":\"security\",\"icon\":\"icon.png\"}]}",
                "discover/2_click_strings.json", "{\"discover_title\":\"Security news\"}"));
        OfferSettings.configure(app, server);
        // The monetization server grants home-screen ads (0x400) and storage-clean ads (0x800).
        monetizationServer = new MonetizationServerStandIn();
        monetizationServer.grant("*", 0x400 | 0x800);
        ConfigManager.getInstance(app).setValue(ConfigManager.Configuration.MONETIZATION_SERVER_URL,
                monetizationServer.url());
        // The EULA accepted and the licence told: MonetizationComponent fetches the feature set,
        // stores it and starts monetization, which loads the ad configuration.
        AppConfigStore store = AppConfigStore.getInstance(app);
        store.setEulaAccepted(true);
        new ComponentRegistrar(app).notifyLicenseChanged();
        OfferSettings.waitFor(() -> "3072".equals(store.getMonetizationConfigValue())
                && MonetizationUtil.isConfigLoaded(app));
        assertEquals("3072", store.getMonetizationConfigValue());
        assertTrue(MonetizationUtil.isConfigLoaded(app));
    }

    @After
    public void tearDown() {
        server.stop();
        monetizationServer.stop();
    }

    private static HomeScreenAdFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            HomeScreenAdFragment found = (f instanceof HomeScreenAdFragment)
                    ? (HomeScreenAdFragment) f : find(f.getChildFragmentManager());
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void homeScreenAdRendersFromItsOfferAndCountsItsImpressionAndClick() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        View ad = find(main.getSupportFragmentManager()).getView();
        OfferSettings.waitFor(() -> ad.getVisibility() == View.VISIBLE);
        assertEquals("Security news", ((TextView) ad.findViewWithTag("title")).getText().toString());
        AdOfferStore store = new AdOfferStore(app);
        OfferSettings.waitFor(() -> store.getImpressionCountValue("discover_impression_count") == 1);
        assertEquals(1, store.getImpressionCountValue("discover_impression_count"));

        ad.performClick();
        assertEquals(1, store.getClickCount("discover").intValue());
        assertEquals(DiscoveryPageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeScreenAdPreloadEndsQuietlyOffline() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup();
        // The preload's network failure is posted to the main looper, which this drains.
        AppStart.awaitStart();
    }

    @Test
    public void storageCleanAfterTaskScreenShowsItsAd() throws Exception {
        app.sendBroadcast(QuaveVexIntents.WIDGET_AFTER_TASK_RECEIVER.createIntent(app)
                .putExtra("after_task_ad_screen", 5).putExtra("after_task_ad_storage_size_freed", "12 MB"));
        OfferSettings.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(StorageCleanAfterTaskActivity.class.getName(),
                app.getPackageManager().resolveActivity(shown, 0).activityInfo.name);

        StorageCleanAfterTaskActivity screen = Robolectric.buildActivity(StorageCleanAfterTaskActivity.class, shown)
                .setup().get();
        ViewGroup container = (ViewGroup) screen.findViewById(R.id.after_task_ad_container);
        assertEquals(1, container.getChildCount());
        assertEquals("Security news",
                ((TextView) container.getChildAt(0).findViewWithTag("title")).getText().toString());
        AdOfferStore store = new AdOfferStore(app);
        OfferSettings.waitFor(() -> store.getImpressionCountValue("discover_impression_count") == 1);
        assertEquals(1, store.getImpressionCountValue("discover_impression_count"));
        assertTrue(screen.getString(R.string.ws_upsell_sub_op_sc).contentEquals(
                ((TextView) screen.findViewById(R.id.title_after_task)).getText()));
    }

    @Test
    public void afterTaskAdThatFailedOfflineStartsNoSecondScreenLater() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        Intent storageCleaned = QuaveVexIntents.WIDGET_AFTER_TASK_RECEIVER.createIntent(app)
                .putExtra("after_task_ad_screen", 5).putExtra("after_task_ad_storage_size_freed", "12 MB");
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(storageCleaned);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(storageCleaned);
        OfferSettings.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        Robolectric.buildActivity(StorageCleanAfterTaskActivity.class, shown).setup();
    }
}
