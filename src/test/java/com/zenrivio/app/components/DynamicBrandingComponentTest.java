package com.zenrivio.app.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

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
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DynamicBrandingComponentTest {
    /**
     * The app starts after the store's install referrer arrived (campaign, install id, EULA; the
     * tablet setting saved too); once the EULA is accepted the component's branding call goes to
     * the stand-in.
     */
    private static AppConfigStore startWithReferrer(String eula, ActivationServerStandIn server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((EditableStorage) new StorageManagerDelegate(app).getStorage("dynamic_branding")).getEditor()
                .putString("branding_url", server.url("/branding")).putString("secondary_url", server.url("/resource")).commit();
        ((EditableStorage) new StorageManagerDelegate(app).getStorage("branding.referrer")).getEditor()
                .putBoolean("force_tablet", true).commit();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store&utm_medium=banner&utm_campaign=spring&iid=77&eula=" + eula));
        ShadowLooper.idleMainLooper();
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
            // The referrer's campaign is kept for registration and reports.
            EditableStorage referrer = (EditableStorage) new StorageManagerDelegate(app).getStorage("branding.referrer");
            assertEquals("spring", referrer.getString("campaign_name", null));
            assertEquals("store", referrer.getString("utm_source", null));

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
            // The referrer's install id goes with it.
            assertTrue(server.requests.get(0).contains("install_id=77"));
        } finally {
            server.stop();
        }
    }
}
