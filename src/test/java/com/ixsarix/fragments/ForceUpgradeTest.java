package com.ixsarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.ixsarix.activities.ForceUpgradeActivity;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.SplashActivity;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import upgradeserver.UpgradeServerStandIn;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForceUpgradeTest {

    /** Starts the splash with the upgrade server set and returns the first screen it opens (up to 40 s). */
    private static Intent firstScreenFromSplash(UpgradeServerStandIn server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.FORCE_UPGRADE_SERVER_URL,
                server.url("/upgrade"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        Intent next = null;
        for (int i = 0; i < 400 && (next = shadowOf(splash).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return next;
    }

    @Test
    public void theSplashOpensTheUpgradeScreenWithoutLaterOnlyWhenAnUpgradeIsDue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String version = ProductInfo.getString(app, "product_fullVersion");
        UpgradeServerStandIn server = new UpgradeServerStandIn("https://store.example/suite");
        try {
            // Not due: the upgrade check (the splash's last task) ends and the splash goes on to onboarding.
            server.setMinimumVersion(version);
            Intent next = firstScreenFromSplash(server);
            assertEquals(1, server.requests.size());
            assertEquals("mcafee.intent.action.onboarding", next.getAction());

            // Due, with no launches left to choose later: the next start asks again and opens the upgrade screen.
            server.setMinimumVersion(version + ".1");
            Intent upgrade = firstScreenFromSplash(server);
            assertEquals(2, server.requests.size());
            assertEquals(QuaveVexIntents.FORCE_UPGRADE_ACTIVITY.toString(), upgrade.getAction());
            JSONObject sent = server.requests.get(1);
            assertEquals(version, sent.getString("clientversion"));
            assertEquals(app.getPackageName(), sent.getString("buildpackage"));

            ResolveInfo screen = app.getPackageManager().resolveActivity(upgrade, 0);
            assertEquals(ForceUpgradeActivity.class.getName(), screen.activityInfo.name);
            ForceUpgradeActivity activity = Robolectric.buildActivity(ForceUpgradeActivity.class, upgrade)
                    .setup().get();
            assertEquals(View.GONE, activity.findViewById(R.id.button_later).getVisibility());
            activity.findViewById(R.id.button_upgrade).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse("https://store.example/suite"), store.getData());
        } finally {
            server.stop();
        }
    }
}
