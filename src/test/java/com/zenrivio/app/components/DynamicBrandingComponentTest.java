package com.zenrivio.app.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixsarix.dataStorage.AppConfigStore;
import com.zenrivio.android.framework.AppStart;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;

import activationserver.ActivationServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicBrandingComponentTest {
    /**
     * The app starts with the install referrer's values saved (campaign, install id, EULA, tablet);
     * once the EULA is accepted the component's branding call goes to the stand-in.
     */
    private static AppConfigStore startWithReferrer(String eula, ActivationServerStandIn server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((EditableStorage) new StorageManagerDelegate(app).getStorage("dynamic_branding")).getEditor()
                .putString("branding_url", server.url("/branding")).putString("secondary_url", server.url("/resource")).commit();
        ((EditableStorage) new StorageManagerDelegate(app).getStorage("branding.referrer")).getEditor()
                .putString("campaign_name", "spring").putString("iid", "77").putString("eula", eula)
                .putBoolean("force_tablet", true).commit();
        AppStart.restart();
        return AppConfigStore.getInstance(app);
    }

    @Test
    public void theAppStartAppliesTheReferrersEulaOnlyWhenItSaysTrueAndOnlyOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivationServerStandIn server = new ActivationServerStandIn();
        try {
            AppConfigStore store = startWithReferrer("yes", server);
            assertTrue(store.isBrandingInitialized());
            assertFalse(store.isEulaAccepted());
            assertTrue(server.requests.isEmpty());
            assertEquals("true", ConfigManager.getInstance(app).getStringConfig(ConfigManager.Configuration.FORCE_TABLET));

            // Applied once: a later start leaves the EULA as it is.
            assertFalse(startWithReferrer("1", server).isEulaAccepted());

            // A fresh install whose referrer says "1" accepts the EULA for the user.
            store.setBooleanPref("BrandingInitialized", false);
            store = startWithReferrer("1", server);
            assertTrue(store.isEulaAccepted());
            assertTrue(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
            // With the EULA accepted, the component asks the branding server.
            for (int i = 0; i < 400 && server.requests.isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertTrue(server.requests.toString(), server.requests.get(0).startsWith("/branding?"));
        } finally {
            server.stop();
        }
    }
}
