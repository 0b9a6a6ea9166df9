package com.ixsarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.activation.fragments.SubscriptionStatusFragmentTest;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.SplashActivity;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MlsPromoTest {
    @Test
    public void anArmedPromoShowsItsBannerUntilTheNextStartCountsItDisplayed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // The build shows the promo up to three times; it is armed (state 2).
        app.getSharedPreferences("ws_config", 0).edit().putInt("mlsDisplayCount", 3).commit();
        StateManager state = StateManager.getInstance(app);
        state.setMlsPromoState(2);
        MLSPromoBannerFragment banner = SubscriptionStatusFragmentTest.onMainScreen(app, MLSPromoBannerFragment.class);
        assertFalse(banner.isHidden());
        assertEquals(app.getString(R.string.mls_promo_banner_title),
                ((TextView) ((ViewGroup) banner.getView()).getChildAt(0)).getText().toString());

        // The next start's promo check counts it displayed once and moves on (state 3): no banner.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        for (int i = 0; i < 400 && state.getMlsPromoState() == 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(3, state.getMlsPromoState());
        assertEquals(1, state.getMlsPromoDisplayedCount());
        assertTrue(SubscriptionStatusFragmentTest.onMainScreen(app, MLSPromoBannerFragment.class).isHidden());

        // Armed again on a phone, a tap on the banner hides it and takes the user to the activation,
        // which the next starts count (state 3, displayed twice).
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        state.setMlsPromoState(2);
        banner = SubscriptionStatusFragmentTest.onMainScreen(app, MLSPromoBannerFragment.class);
        banner.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banner.isHidden());
        assertEquals(3, state.getMlsPromoState());
        assertEquals(2, state.getMlsPromoDisplayedCount());
    }
}
