package com.zenrivio.activation.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickTourBannerTest {
    private static QuickTourBannerFragment quickTourBanner(Application app) {
        QuickTourBannerFragment banner = SubscriptionStatusFragmentTest.onMainScreen(app, QuickTourBannerFragment.class);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens the main task chain opened
        }
        return banner;
    }

    @Test
    public void withoutForcedRegistrationTheMainScreenShowsTheQuickTourBannerThatOpensTheTour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // Registration forced (the default): no banner.
        assertTrue(quickTourBanner(app).isHidden());

        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.FORCE_REGISTRATION, "false");
        QuickTourBannerFragment banner = quickTourBanner(app);
        assertFalse(banner.isHidden());
        assertEquals(app.getString(R.string.qt_banner_text),
                ((TextView) banner.getView().findViewById(android.R.id.title)).getText().toString());
        assertEquals(View.GONE, banner.getView().findViewById(R.id.close).getVisibility());
        banner.getView().performClick();
        Intent tour = shadowOf(banner.getActivity()).getNextStartedActivity();
        assertEquals(QuaveVexIntents.SHOW_QUICKTOUR.toString(), tour.getAction());
    }
}
