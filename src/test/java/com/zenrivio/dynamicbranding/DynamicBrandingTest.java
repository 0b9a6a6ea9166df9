package com.zenrivio.dynamicbranding;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenrivio.android.framework.AppStart;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

import activationserver.ActivationServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
