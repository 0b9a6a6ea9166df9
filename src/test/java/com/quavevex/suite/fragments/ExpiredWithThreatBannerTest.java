package com.quavevex.suite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.activation.fragments.RenewalExpiredBannerFragment;
import com.zenrivio.activation.fragments.SubscriptionStatusFragmentTest;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.vsm.sdk.DeviceScanTest;
import com.zenrivio.vsm.sdk.RealtimeScanTest;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpiredWithThreatBannerTest {
    @Test
    public void anExpiredLicenceLeavesTheExpiryToTheRenewalBannerUntilAThreatIsFoundWhichThisBannerTells() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        ConfigManager config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.ODT_ALLOWED, "true");
        StateManager.getInstance(app).setRegistrationComplete(true);
        // The licence runs out: the renewal banner tells it; this one leaves it to the renewal banner.
        long now = System.currentTimeMillis();
        config.setSubscription("1", now - 1000L, now - 86400000L, true);
        new ComponentRegistrar(app).notifyLicenseChanged();
        shadowOf(Looper.getMainLooper()).idle();
        ExpiredWithThreatBannerFragment banner = SubscriptionStatusFragmentTest.onMainScreen(app, ExpiredWithThreatBannerFragment.class);
        assertFalse(SubscriptionStatusFragmentTest.find(banner.getFragmentManager(), RenewalExpiredBannerFragment.class).isHidden());
        assertEquals(View.GONE, banner.getView().getVisibility());

        // The real-time scan finds an app the signatures name: the banner tells the threat.
        VsmThreatMgr threats = (VsmThreatMgr) VirusScanManager.getInstance(app).getManager("sdk:ThreatMgr");
        DeviceScanTest.install(app, "com.example.fakebank");
        RealtimeScanTest.deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fakebank")));
        for (int i = 0; i < 600 && !threats.hasThreat("com.example.fakebank"); i++) {
            Thread.sleep(100);
        }
        assertTrue(threats.hasThreat("com.example.fakebank"));
        banner = SubscriptionStatusFragmentTest.onMainScreen(app, ExpiredWithThreatBannerFragment.class);
        assertFalse(banner.isHidden());
        assertEquals(View.VISIBLE, banner.getView().getVisibility());
        assertEquals(RiskLevel.Risk, banner.getRiskLevel());
        assertEquals(app.getString(R.string.vsm_str_detected_one_threat) + ". " + app.getString(R.string.ws_renew_to_remove_threat),
                ((TextView) banner.getView().findViewById(android.R.id.title)).getText().toString());
    }
}
