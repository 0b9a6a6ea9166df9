package com.zenrivio.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.MainActivity;
import com.zenrivio.component.MonetizationUtil;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;

import monetizationserver.MonetizationServerStandIn;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NoAdsNotificationTest {
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 800 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    @Test
    public void noAdsNotificationAndMenuOfferedOnceTheServerTurnsThemOnAndGoneUnderAPaidLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // The monetization server turns on the no-ads notification and menu for every country.
        MonetizationServerStandIn server = new MonetizationServerStandIn();
        server.grant("*", 768);
        try {
            ConfigManager.getInstance(app).setValue(ConfigManager.Configuration.MONETIZATION_SERVER_URL,
                    server.url());
            AppConfigStore store = AppConfigStore.getInstance(app);
            // The EULA accepted and the licence told: MonetizationComponent fetches the
            // configuration and starts monetization, which loads the ad configuration; the offer
            // shows at the next licence change.
            store.setEulaAccepted(true);
            new ComponentRegistrar(app).notifyLicenseChanged();
            waitFor(() -> "768".equals(store.getMonetizationConfigValue()) && MonetizationUtil.isConfigLoaded(app));
            new ComponentRegistrar(app).notifyLicenseChanged();
            int id = app.getResources().getInteger(R.integer.ntf_monitization_no_ad);
            waitFor(() -> NotificationTray.getInstance(app).getNotification(id) != null);
            TrayNotification shown = NotificationTray.getInstance(app).getNotification(id);
            assertEquals(app.getString(R.string.monetization_no_ad_title),
                    ((DefaultNotificationContent) shown.contentView).title.toString());
            assertEquals("MONETIZATION_TRIGGER_NOTIFICATION", Shadows.shadowOf(shown.contentIntent)
                    .getSavedIntent().getStringExtra("MONETIZATION_TRIGGER"));
            assertTrue(store.isMonetizationNoAdNotification());

            // The main screen's menu offers the same.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("mcafee.intent.action.main")).setup().get();
            ShadowLooper.idleMainLooper();
            MenuItem noAds = Shadows.shadowOf(main).getOptionsMenu().findItem(app.getResources().getInteger(R.integer.menu_no_ad));
            assertTrue(noAds.isVisible());
            assertEquals(app.getString(R.string.monetization_no_ad_menu_title), noAds.getTitle().toString());

            // A paid licence brings the no-ads feature: the offer is gone from the menu.
            long now = System.currentTimeMillis();
            ConfigManager.getInstance(app).setSubscription("3", now + 86400000L, now, true);
            new ComponentRegistrar(app).notifyLicenseChanged();
            ShadowLooper.idleMainLooper();
            main = Robolectric.buildActivity(MainActivity.class, new Intent("mcafee.intent.action.main")).setup().get();
            ShadowLooper.idleMainLooper();
            noAds = Shadows.shadowOf(main).getOptionsMenu().findItem(app.getResources().getInteger(R.integer.menu_no_ad));
            assertTrue(noAds == null || !noAds.isVisible());
        } finally {
            server.stop();
        }
    }

}
