package com.zenrivio.riskrating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenrivio.activation.fragments.SubscriptionStatusFragment;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.monitor.TopAppMonitorTest;
import com.zenrivio.wifi.storage.WiFiStorageAgent;
import android.widget.ImageView;
import android.widget.TextView;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.wsstorage.StateManager;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The risk banner's level: the highest rating among the monitored objects.
 */
@RunWith(RobolectricTestRunner.class)
public class RiskRatingManagerTest {
    private static RiskLevelFragment find(FragmentManager fm) {
        RiskLevelFragment found = null;
        for (int i = 0; found == null && i < fm.getFragments().size(); i++) {
            Fragment f = fm.getFragments().get(i);
            found = f instanceof RiskLevelFragment ? (RiskLevelFragment) f : find(f.getChildFragmentManager());
        }
        return found;
    }

    private static void grant(Application app, long expiry) {
        ConfigManager.getInstance(app).setSubscription("1", expiry, System.currentTimeMillis() - 86400000L, true);
        new ComponentRegistrar(app).notifyLicenseChanged();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(TaskExecutor.getHandler().getLooper()).idle();
        }
    }

    @Test
    public void mainScreenBannerWarnsWhileAnEntryIsAtRisk() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // Every entry of the main screen safe: registered, watch connected, web and Wi-Fi
        // protection on with their accessibility service.
        StateManager.getInstance(app).setRegistrationComplete(true);
        StateManager.getInstance(app).setWatchConnection(true);
        TopAppMonitorTest.enableAccessibilityService(app);
        SAStorageAgent.getInstance(app).getEditor().putBoolean("protection", true).commit();
        WiFiStorageAgent.getSharedStorage(app).getEditor().putBoolean("WiFiprotection", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        RiskLevelFragment banner = find(main.getSupportFragmentManager());
        grant(app, System.currentTimeMillis() + 300 * 86400000L);
        assertEquals(RiskLevel.Safe, banner.getRiskLevel());
        assertEquals("Your device is safe", ((TextView) banner.getView().findViewById(android.R.id.title)).getText().toString());

        // The subscription runs out: its entry is at risk and the banner warns.
        grant(app, System.currentTimeMillis() - 1000L);
        assertEquals(RiskLevel.Risk, banner.getRiskLevel());
        assertEquals(RiskLevel.Risk.ordinal(), ((ImageView) banner.getView().findViewById(android.R.id.icon)).getDrawable().getLevel());
    }

    @Test
    public void levelFollowsTheHighestRating() {
        RiskRatingManager m = RiskRatingManager.getInstance(RuntimeEnvironment.getApplication());
        final List<RiskLevel> seen = new ArrayList<RiskLevel>();
        m.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                seen.add(((RiskRatingManager) o).getLevel());
            }
        });
        m.addUri("vsm://threats");
        m.addUri("wifi://current");
        m.rateUri("unknown://x", RiskLevel.High);
        assertEquals(RiskLevel.Safe, m.getLevel());

        m.rateUri("vsm://threats", RiskLevel.High);
        assertFalse(m.isAllRated());
        m.rateUri("wifi://current", RiskLevel.Reminding);
        assertTrue(m.isAllRated());
        assertEquals(RiskLevel.High, m.getLevel());
        // An entry added later is unrated until it is rated; removed, the others are all rated again.
        m.addUri("sa://web");
        assertFalse(m.isAllRated());
        m.removeUri("sa://web");
        assertTrue(m.isAllRated());

        m.rateUri("vsm://threats", RiskLevel.Safe);
        assertEquals(RiskLevel.Reminding, m.getLevel());
        m.removeUri("wifi://current");
        assertEquals(RiskLevel.Safe, m.getLevel());
        shadowOf(TaskExecutor.getHandler().getLooper()).idle();
        assertEquals(RiskLevel.Safe, seen.get(seen.size() - 1));
    }
}
