/*
 * Initializes the monetization ad SDK once per process after the EULA is accepted. initialize sets
 * up ConfigurationRegistry with a bundled default config and registers a load callback. When the
 * configuration loads, the callback sets the discover source and flag, starts the ad SDK, and
 * persists the config-loaded flag that MonetizationAdsConfig.isDisplayed requires. It sets
 * MonetizationUtil's initialized flag last.
 */
package com.zenrivio.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrivio.admediation.AppInitializer;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.ConfigCallback;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;

public class MonetizationInitTask
{

    private Context context;

    public MonetizationInitTask(Context context)
    {
        this.context = context.getApplicationContext();
    }

    private void applyFeatureFlags()
    {
        // Enable Discover only if ads are enabled for the app and related
        // gateway config is ON.
        boolean display = MonetizationUtil.isAdsEnabled(context);
        // Integer.parseInt throws NumberFormatException if the stored config value is not an
        // integer.
        int gatewayConfig = Integer.parseInt(AppConfigStore.getInstance(context)
                .getMonetizationConfigValue());
        boolean discoverGatewayConfig = MonetizationAdsConfig.WIDGET_TWO_CLICK
                .isFlagEnabled(gatewayConfig);
        // Discover is on only when the ad component is enabled and the WIDGET_TWO_CLICK bit is
        // set. With ads enabled, config 0x0003 gives true and 0x0001 gives false.
        AppInitializer.setDiscoverEnabled(display && discoverGatewayConfig);
    }

    private void initAdSdk()
    {
        AppInitializer.setTrackingSource("facebook_RevenueSheet.z");
        // Start the ads SDK.
        AppInitializer.start(context);
    }

    private void markConfigLoaded()
    {
        // Same preferences file and key that MonetizationUtil.isConfigLoaded reads. apply writes
        // to disk asynchronously, but later reads in the process see the value at once.
        SharedPreferences sharedPreferences_value = context
                .getSharedPreferences(
                        "Monetization.bin",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferences_editor = sharedPreferences_value
                .edit();
        sharedPreferences_editor
                .putBoolean("CONFIG_LOADED", true);
        sharedPreferences_editor.apply();
    }

    private void loadOriginCountry()
    {
        String originCountry = ConfigManager.getInstance(context)
                .getValue(ConfigManager.Configuration.ORIGIN_COUNTRY);
        AppInitializer.setDiscoverSource(originCountry);
        if (Log2.isLoggable(MonetizationInitTask.class.getSimpleName(), Log.DEBUG)) {
            Log2.debug(MonetizationInitTask.class.getSimpleName(), "originCountry:" + originCountry);
        }
    }

    /**
     * Synchronized, so concurrent calls run the check and setup one after another.
     */
    public synchronized void initialize()
    {
        // check if the SDK is already initialized
        if (MonetizationUtil.isInitialized())
        {
            if (Log2.isLoggable(MonetizationInitTask.class.getSimpleName(), Log.DEBUG))
            {
                Log2.debug(MonetizationInitTask.class.getSimpleName(),
                        "SDK already initialized.");
            }
            return;
        }

        if (Log2.isLoggable(MonetizationInitTask.class.getSimpleName(), Log.DEBUG))
        {
            Log2.debug(MonetizationInitTask.class.getSimpleName(),
                    "Monetization Initialization Started");
        }
        ConfigurationRegistry.setAppContext(context);
        ConfigurationRegistry.setDefaultConfig("mme_firebase_configuration.json");
        ConfigurationRegistry.init();

        // When AppInitializer has not yet recorded acceptance, it is copied from AppConfigStore.
        // Without acceptance, setup stops before the load callback is registered, and nothing is
        // initialized until a later call.
        if (!AppInitializer.isEulaAccepted())
        {
            boolean eulaAccepted = AppConfigStore.getInstance(context).isEulaAccepted();
            AppInitializer.setEulaAccepted(eulaAccepted);
            if (!eulaAccepted)
            {
                Log2.debug(MonetizationInitTask.class.getSimpleName(),
                        "EULA has not been accepted yet.");
                return;
            }
        }
        ConfigurationRegistry.registerOnLoad(new ConfigCallback() {

            @Override
            public void onLoad()
            {

                // The country and discover flag reach AppInitializer before start is called, and
                // both completion flags are set only after start returns.
                loadOriginCountry();
                applyFeatureFlags();
                initAdSdk();

                // mark initialization completed.
                markConfigLoaded();
                // Kept in memory only, so a new process runs this setup again while CONFIG_LOADED
                // stays persisted.
                MonetizationUtil.setInitialized(true);

                if (Log2.isLoggable(MonetizationInitTask.class.getSimpleName(), Log.DEBUG))
                {
                    Log2.debug(MonetizationInitTask.class.getSimpleName(),
                            "Monetization configuration sync completed");
                }
            }
        });
    }

}
