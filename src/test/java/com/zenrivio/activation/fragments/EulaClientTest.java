package com.zenrivio.activation.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixsarix.utils.EulaTracker;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.StateManager;

import activationserver.ActivationServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EulaClientTest {
    @Test
    public void legalDocumentsAreFetchedEncryptedAndTheirVersionsAndUrlsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivationServerStandIn server = new ActivationServerStandIn();
        try {
            ConfigManager config = ConfigManager.getInstance(app);
            config.setConfig(Configuration.ENC_BASE_KEY, "legal-key");
            config.setConfig(Configuration.AFFID_SKU_PAIR, "12,34-56");
            config.setConfig(Configuration.EULA_VERSION_SERVER_URL, server.url("/eula?v="));
            config.setConfig(Configuration.SERVER_LOGIN_URL, "https://login.invalid");
            server.setEulaKey("legal-key");

            EulaClient client = new EulaClient(app);
            client.fetchLegalDocuments(new EulaTracker(app));
            assertEquals("1", StateManager.getInstance(app).getEulaVersion());
            assertEquals("1", StateManager.getInstance(app).getPrivacyVersion());
            assertTrue(client.getEulaUrl(), client.getEulaUrl().startsWith(server.url("/legal/")));

            // A server that cannot read the request leaves the defaults.
            server.setEulaKey("other-key");
            EulaClient refused = new EulaClient(app);
            refused.fetchLegalDocuments(new EulaTracker(app));
            assertEquals("https://login.invalid/eula.aspx?culture=en-US", refused.getEulaUrl());
        } finally {
            server.stop();
        }
    }
}
