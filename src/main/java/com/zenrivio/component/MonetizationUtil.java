/*
 * Holds monetization state checks and the after-task ad flow. Static helpers report whether ads
 * are enabled, whether the config has loaded and whether the SDK was initialized, and they preload
 * placements whose config bits are set. An instance handles one after-task broadcast: onAfterTask
 * picks the title, summary, placement and config bit from the task code. requestAd then registers
 * adObserver and starts the load. The observer opens the after-task screen once the ad is loaded,
 * and removes itself when the load succeeds or is no longer pending.
 */
package com.zenrivio.component;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrivio.ads.AdLoader;
import com.zenrivio.admediation.AdMediator;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.monetization.AdStateObservable;
import com.zenrivio.resources.R;
import com.ixsarix.dataStorage.AppConfigStore;
import com.zenrivio.wsstorage.MSSComponentConfig;

import java.util.Observable;
import java.util.Observer;

public class MonetizationUtil
{

    /**
     * Set by onAfterTask and read by adObserver when an ad state change arrives.
     */
    private Context context;

    private String adPlacementId;

    private String title;

    private String summary;

    /**
     * Process-wide, guarded by the class lock through the two synchronized accessors, and false
     * again in a new process.
     */
    private static boolean initialized = false;

    /**
     * Stays registered while the load is still pending, so it may be called several times for one
     * request.
     */
    private Observer adObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data)
        {
            if (Log2.isLoggable("MonetizationUtil", Log.DEBUG))
            {
                Log2.debug("MonetizationUtil",
                        "Observer called AdsService.getInstance().isAdsAvailable()"
                                + adPlacementId + " = "
                                + AdLoader.getInstance().isLoaded(adPlacementId));
            }

            if (AdLoader.getInstance().isLoaded(adPlacementId))
            {
                // Deregisters before starting the activity, so later notifications do not open the
                // screen a second time.
                AdStateObservable.getInstance().deleteObserver(adObserver);
                Intent intent = null;
                // The title doubles as the task key. The storage cleanup and battery titles get
                // their own screens with FLAG_ACTIVITY_NEW_TASK; any other title gets the generic
                // screen, which also clears the existing task.
                if (context.getString(R.string.ws_upsell_sub_op_sc).equals(title))
                {
                    intent = GuideIntentFactory.createIntent(context,
                            "mcafee.intent.ui.storage_clean_after_task_widget");
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else if (context.getString(R.string.ws_upsell_sub_op_bo).equals(title))
                {
                    intent = GuideIntentFactory.createIntent(context,
                            "mcafee.intent.ui.battery_clean_after_task_widget");
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else
                {
                    intent = GuideIntentFactory.createIntent(context,
                            "mcafee.intent.ui.after_task_widget");
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                intent.putExtra("title_after_task", title);
                intent.putExtra("summary_after_task", summary);
                intent.putExtra("ad_placement_id", adPlacementId);
                // Started from a receiver's context rather than an activity, which is why every
                // branch sets FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(intent);
            }
            // A load that ended without an ad also removes it.
            else if (!AdLoader.getInstance().isPending(adPlacementId))
            {
                AdStateObservable.getInstance().deleteObserver(adObserver);
            }
        }

    };

    private void requestAd(Context context, String adPlacementId, MonetizationAdsConfig config)
    {
        // A null config, which comes from an unknown task code, or a placement that is not
        // displayed skips both the observer and the load.
        if (config != null && config.isDisplayed(context))
        {
            // Registers before loading, so a state change raised during the load reaches the
            // observer.
            AdStateObservable.getInstance().addObserver(adObserver);
            AdLoader.getInstance().loadAds(context, adPlacementId, 3);
        }
    }

    public static synchronized void setInitialized(final boolean initialized)
    {
        MonetizationUtil.initialized = initialized;
    }

    public static synchronized boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Returns false until MonetizationInitTask has written CONFIG_LOADED to this preferences file.
     */
    public static boolean isConfigLoaded(final Context context)
    {
        SharedPreferences sharedPreferences_value = context
                .getSharedPreferences(
                        "Monetization.bin",
                        Context.MODE_PRIVATE);
        return sharedPreferences_value
                .getBoolean("CONFIG_LOADED", false);
    }

    /**
     * Checks only the config bits, not isAdsEnabled or the loaded flag. HOME_SCREEN_ADS,
     * WIDGET_FB_BRAND_AD and IN_FEED_NOTIFICATION each prepare their own placement independently,
     * so 0x1401 prepares all three.
     */
    public static void preloadAds(final Context context)
    {
        com.zenrivio.admediation.AdLoader adLoader = new AdMediator(context);
        boolean display;
        int gatewayConfig = Integer.parseInt(AppConfigStore.getInstance(context)
                .getMonetizationConfigValue());

        display = MonetizationAdsConfig.HOME_SCREEN_ADS.isFlagEnabled(gatewayConfig);
        if (display)
        {
            adLoader.prepareAd(context.getString(R.string.ad_placement_id_inapp_home_screen),
                    3,
                    false);
            Log2.debug("MonetizationUtil", "preload HOME_SCREEN_ADS");
        }
        display = MonetizationAdsConfig.WIDGET_FB_BRAND_AD.isFlagEnabled(gatewayConfig);
        if (display)
        {
            adLoader.prepareAd(context.getString(R.string.ad_placement_id_widget_fb_brand),
                    3,
                    false);
            Log2.debug("MonetizationUtil", "preload WIDGET_FB_BRAND_AD");
        }
        display = MonetizationAdsConfig.IN_FEED_NOTIFICATION.isFlagEnabled(gatewayConfig);
        if (display)
        {
            adLoader.prepareAd(context.getString(R.string.ad_placement_id_notification),
                    3,
                    false);
            Log2.debug("MonetizationUtil", "preload IN_FEED_NOTIFICATION");
        }
    }

    /**
     * Checks whether the ads component is enabled, without looking at the
     * purchase status or the config download status.
     */
    public static boolean isAdsEnabled(final Context context)
    {
        // Ads count as enabled whenever the ENoAds component config is not enabled.
        return !MSSComponentConfig.ENoAds.isEnabled(context);
    }

    public void onAfterTask(Context context, Intent intent)
    {
        this.context = context;
        // Without extras, nothing is requested and the fields keep their earlier values.
        if (intent.getExtras() != null)
        {
            // Codes 1 to 5 select malware, memory, battery, privacy and storage cleanup. 0, which
            // is the default when the extra is absent, or any other code leaves adsCfg null.
            int adPlacementCode = intent.getIntExtra("after_task_ad_screen", 0);
            MonetizationAdsConfig adsCfg = null;
            switch (adPlacementCode)
            {

                case 1:
                {
                    title = this.context.getString(R.string.securityscan_string);
                    // A count above one picks the multiple-threat message; zero or one, including
                    // a missing extra, picks the single-threat one.
                    summary = intent.getIntExtra("malware_count", 0) > 1 ? this.context
                            .getString(R.string.after_task_scan_msg_multiple_threat)
                            : this.context.getString(R.string.after_task_scan_msg_single_threat);
                    adPlacementId = this.context
                            .getString(R.string.ad_placement_id_widget_malware_removal);
                    adsCfg = MonetizationAdsConfig.WIDGET_MALWARE_REMOVE;
                    break;
                }
                case 2:
                {
                    title = this.context.getString(R.string.ws_upsell_sub_op_mc);
                    summary = this.context.getString(R.string.after_task_memory_cleanup_msg);
                    adPlacementId = this.context
                            .getString(R.string.ad_placement_id_widget_memory_boost);
                    adsCfg = MonetizationAdsConfig.WIDGET_MEMORY_CLEANUP;
                    break;
                }
                case 3:
                {
                    title = this.context.getString(R.string.ws_upsell_sub_op_bo);
                    summary = this.context.getString(R.string.after_task_battery_extend_msg);
                    adPlacementId = this.context
                            .getString(R.string.ad_placement_id_widget_battery_extend);
                    adsCfg = MonetizationAdsConfig.WIDGET_BATTERY_EXTEND;
                    break;
                }
                case 4:
                {
                    title = this.context.getString(R.string.privacy_string);
                    summary = intent.getIntExtra("notable_count", 0) > 1 ? this.context
                            .getString(R.string.after_task_privacy_msg_multiple_alerts)
                            : this.context.getString(R.string.after_task_privacy_msg_single_alert);
                    adPlacementId = this.context
                            .getString(R.string.ad_placement_id_widget_privacy_removal);
                    adsCfg = MonetizationAdsConfig.WIDGET_PRIVACY_APP_REMOVE;
                    break;
                }
                case 5:
                {
                    title = this.context.getString(R.string.ws_upsell_sub_op_sc);
                    // Inserts the freed-size string extra into the message format.
                    summary = String.format(
                            this.context.getString(R.string.after_task_storage_cleanup_msg),
                            intent.getStringExtra("after_task_ad_storage_size_freed"));
                    adPlacementId = this.context
                            .getString(R.string.ad_placement_id_storage_clean);
                    adsCfg = MonetizationAdsConfig.STORAGE_CLEANUP;
                    break;
                }
            }
            requestAd(this.context, adPlacementId, adsCfg);
        }
    }

}
