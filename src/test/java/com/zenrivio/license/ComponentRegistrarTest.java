package com.zenrivio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentRegistrarTest {
    private int changes;

    @Test
    public void licenceFollowsWhatTheServerGrantedAndItsExpiry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.zenrivio.android.framework.AppStart.forgetFramework();
        ComponentRegistrar registrar = new ComponentRegistrar(app);
        registrar.register(new LicenseObserver() {
            @Override
            public void onLicenseChanged() {
                changes++;
            }
        });

        // Nothing granted: not activated, and the licensed feature is off.
        assertEquals(0, registrar.getSubscriptionType());
        assertFalse(registrar.isRegistered());
        assertFalse(registrar.isFeatureEnabled("ws.lock"));
        assertFalse(new FeatureChecker(app, "noads").isEnabled());

        // A trial granted for ten days.
        long now = System.currentTimeMillis();
        ConfigManager.getInstance(app).setSubscription("1", now + 10 * 86400000L, now, true);
        registrar.notifyLicenseChanged();
        assertEquals(1, changes);
        assertEquals(1, registrar.getSubscriptionType());
        assertTrue(registrar.isFeatureEnabled("ws.lock"));
        assertFalse(new FeatureChecker(app, "noads").isEnabled());

        // Once it has run out, it is expired and the feature is off again.
        ConfigManager.getInstance(app).setSubscription("1", now - 1000L, now - 86400000L, true);
        assertEquals(2, registrar.getState());
        assertFalse(registrar.isFeatureEnabled("ws.lock"));
    }
}
