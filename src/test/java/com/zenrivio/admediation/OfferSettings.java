package com.zenrivio.admediation;

import android.content.Context;
import android.os.Looper;

import com.zenrivio.android.configurations.core.ConfigurationRegistry;

import java.util.concurrent.Callable;

import offerserver.OfferServerStandIn;

import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Test support: points the app's remote-config settings at the offer server stand-in, and waits
 * on what the app signals.
 */
public final class OfferSettings {
    private OfferSettings() {
    }

    /** Loads the shipped remote-config defaults, with the servers pointed at the stand-in and the given changes. */
    public static void configure(Context context, OfferServerStandIn server, String... keyValues) throws Exception {
        ConfigurationRegistry.setAppContext(context);
        ConfigurationRegistry.setDefaultConfig("mme_firebase_configuration.json");
        ConfigurationRegistry.init();
        JSONObject config = new JSONObject(ConfigurationRegistry.getConfigLoader().getSavedConfig());
        config.put("storage_url", server.url(""));
        config.put("news_api_url", server.url("news?source="));
        config.put("techNews_urls", new JSONObject().put("AA_NEWS", server.url("feed?count=%#%")).toString());
        for (int i = 0; i < keyValues.length; i += 2) {
            config.put(keyValues[i], keyValues[i + 1]);
        }
        ConfigurationRegistry.getConfigLoader().saveDefaultConfig(config.toString());
    }

    /** Runs the main looper until the condition holds or 30 s pass. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
