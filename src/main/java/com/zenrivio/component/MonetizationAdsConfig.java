/*
 * Maps each ad placement or ad-suppression setting to one bit of the integer monetization config
 * value, and decides whether a placement shows. isFlagEnabled tests this constant's bit against a
 * given value. isDisplayed combines that test on the stored value with two gating checks from
 * MonetizationUtil, and at debug level it logs the first check that failed.
 */
package com.zenrivio.component;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.ixsarix.dataStorage.AppConfigStore;

/**
 * Ad display flags; each constant is one bit of the monetization config value.
 */
public enum MonetizationAdsConfig
{
    IN_FEED_NOTIFICATION(0x0001),
    WIDGET_TWO_CLICK(0x0002),
    WIDGET_MALWARE_REMOVE(0x0004),
    WIDGET_PRIVACY_APP_REMOVE(0x0008),
    WIDGET_MEMORY_CLEANUP(0x0010),
    WIDGET_BATTERY_EXTEND(0x0020),
    NO_ADS_WIDGET(0x0040),
    NO_ADS_WIDGET_AFTER_TASK(0x0080),
    NO_ADS_NOTIFICATION(0x0100),
    NO_ADS_MENU(0x0200),
    HOME_SCREEN_ADS(0x0400),
    STORAGE_CLEANUP(0x0800),
    WIDGET_FB_BRAND_AD(0x1000),
    NO_WIDGET_FB_BRAND_AD(0x2000);

    /**
     * Single-bit mask set by the constructor. No two constants share a bit, so a config value can
     * enable any combination.
     */
    private long lEnumVal;

    private MonetizationAdsConfig(final long value)
    {
        lEnumVal = value;
    }

    public boolean isFlagEnabled(final int flags)
    {
        // True only when every bit of this mask is set in flags. For WIDGET_TWO_CLICK (0x0002),
        // flags 0x0403 gives 0x0002 and passes, while 0x0401 gives 0 and fails.
        return (lEnumVal & flags) == lEnumVal;
    }

    public boolean isDisplayed(final Context context)
    {
        // Short-circuits, so the stored value is parsed only when ads are enabled and the
        // config-loaded flag is set.
        boolean result = MonetizationUtil.isAdsEnabled(context) && MonetizationUtil.isConfigLoaded(context)
                && isFlagEnabled(Integer
                        .parseInt(AppConfigStore.getInstance(context).getMonetizationConfigValue()));

        if (!result && Log2.isLoggable(MonetizationAdsConfig.class.getSimpleName(), Log.DEBUG))
        {
            StringBuilder builder = new StringBuilder();
            builder.append(this.name()).append(" is not displayed due to:");
            
            // Repeats the checks in the same order so the message names only the first one that
            // failed.
            if (!MonetizationUtil.isAdsEnabled(context))
            {                
                builder.append("ad component disabled.");
            }
            else if (!MonetizationUtil.isConfigLoaded(context))
            {
                builder.append("monetization config not loaded.");
            }
            else if (!isFlagEnabled(Integer.parseInt(AppConfigStore.getInstance(context)
                    .getMonetizationConfigValue())))
            {
                builder.append("config flag not enabled.");
            }
            
            Log2.debug(MonetizationAdsConfig.class.getSimpleName(), builder.toString());
        }

        return result;
    }
}
