package com.zenrivio.dynamicbranding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.zenrivio.app.OnBoardingActivity;
import com.zenrivio.resources.R;

import com.zenrivio.android.framework.AppStart;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

import activationserver.ActivationServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DynamicBrandingTest {
    private final BlockingQueue<Integer> results = new ArrayBlockingQueue<Integer>(4);

    private int brand(DynamicBrandingConfig config) throws InterruptedException {
        config.startBranding(new BrandingCallback() {
            @Override
            public void onResult(int result) {
                results.add(result);
            }
        });
        Integer result = results.poll(20, TimeUnit.SECONDS);
        return result == null ? -100 : result;
    }

    @Test
    public void brandingCallStoresTheIdAndSettingsTheServerGives() throws Exception {
        AppStart.restart();
        Application app = RuntimeEnvironment.getApplication();
        ActivationServerStandIn server = new ActivationServerStandIn();
        try {
            DynamicBrandingConfig config = new DynamicBrandingConfig(app);
            LegacyPreferences.putString(app, "secondary_url", server.url("/resource"));

            LegacyPreferences.putString(app, "branding_url", server.url("/branding"));
            assertEquals(0, brand(config));
            assertEquals("phone-default", config.getBrandingId());
            assertEquals(0, config.getBrandingState());
            EditableStorage cfg = (EditableStorage) new StorageManagerDelegate(app).getStorage("legacy.config_manager");
            assertEquals("phone/default", cfg.getString("branded_for", null));
        } finally {
            server.stop();
        }
    }

    private static String titleWhenDone(OnBoardingActivity screen, String expected) throws InterruptedException {
        String title = null;
        for (int i = 0; i < 200 && !expected.equals(title); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            title = ((TextView) screen.findViewById(R.id.onboarding_title)).getText().toString();
        }
        return title;
    }

    @Test
    public void onboardingScreenShowsTheBrandingCallsFailureThenOpensTheMainScreenOnRetry() throws Exception {
        AppStart.restart();
        Application app = RuntimeEnvironment.getApplication();
        ActivationServerStandIn server = new ActivationServerStandIn();
        try {
            // The branding server has nothing for this device: the screen hears the failure.
            LegacyPreferences.putString(app, "branding_url", server.url("/none"));
            LegacyPreferences.putString(app, "secondary_url", server.url("/resource"));
            OnBoardingActivity screen = Robolectric.buildActivity(OnBoardingActivity.class,
                    new Intent("mcafee.intent.action.onboarding").setPackage(app.getPackageName())).setup().get();
            String failed = screen.getString(R.string.dynamic_branding_failed_title);
            assertEquals(failed, titleWhenDone(screen, failed));
            assertEquals(null, shadowOf(screen).getNextStartedActivity());

            // Retried once the server brands the device: the flow ends and the main screen opens.
            LegacyPreferences.putString(app, "branding_url", server.url("/branding"));
            screen.findViewById(R.id.btn_try_again).performClick();
            Intent next = null;
            for (int i = 0; i < 200 && next == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                next = shadowOf(screen).getNextStartedActivity();
            }
            assertEquals("mcafee.intent.action.main", next.getAction());
            assertEquals("phone-default", new DynamicBrandingConfig(app).getBrandingId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void onboardingScreenShowsNoInternetWhenTheNetworkGoesBeforeTheBrandingCall() throws Exception {
        AppStart.restart();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<OnBoardingActivity> controller = Robolectric.buildActivity(OnBoardingActivity.class,
                new Intent("mcafee.intent.action.onboarding").setPackage(app.getPackageName())).create().start();
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        OnBoardingActivity screen = controller.postCreate(null).resume().get();
        String noInternet = screen.getString(R.string.no_internet);
        assertEquals(noInternet, titleWhenDone(screen, noInternet));
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.try_again_container).getVisibility());
    }
}
