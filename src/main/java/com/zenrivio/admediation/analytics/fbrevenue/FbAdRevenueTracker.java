/*
 * Reports an ad impression to AppsFlyer with a revenue value taken from the stored FB revenue
 * data. getCountryRevenue gets the country code, looks up the per-mille revenue through
 * FbAdRevenueLookup and converts it to a per-impression string. reportAdImpression reaches the
 * AppsFlyer SDK only through reflection, so this class compiles and runs without that library;
 * when the SDK is absent the report is dropped without notice.
 */
package com.zenrivio.admediation.analytics.fbrevenue;

import android.content.Context;
import android.util.Log;

import com.zenrivio.admediation.AppInitializer;
import com.zenrivio.admediation.R;
import com.zenrivio.android.diagnostics.Log2;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * FbAdRevenueTracker.java - Report Ad impression using FB revenue data
 */
public class FbAdRevenueTracker {

    public FbAdRevenueTracker() {
    }

    public FbAdRevenueLookup getRevenueLookup(Context context) {
        return new FbAdRevenueLookup( context);
    }

    /**
     * Returns "0" when no country code is available or the lookup finds no value, so the report
     * always carries a revenue field.
     */
    public String getCountryRevenue(Context context, String sourceEvent) {
        String country = AppInitializer.getDiscoverSource();
        if (Log2.isLoggable("AppsFlyerEventSender", Log.DEBUG)) {
            Log2.debug("AppsFlyerEventSender", "Country Code: " + country);
        }

        if (country == null) {
            return "0";
        } else {

            String revenuestr = getRevenueLookup(context).lookupRevenue(sourceEvent, country.toUpperCase());

            if (revenuestr == null) {
                return "0";
            } else {
                // US symbols make the decimal separator a dot whatever the device locale is.
                DecimalFormat df = new DecimalFormat("#0.00000", new DecimalFormatSymbols(Locale.US));
                float sourceRevenue = Float.parseFloat(revenuestr);
                // The stored value is divided by 1000 and formatted to five decimals: "2.5"
                // becomes 0.0025, sent as "0.00250".
                Float revenue = sourceRevenue / 1000;
                return df.format(revenue).toString();
            }

        }
    }

    public void reportAdImpression(Context context, String event, String sourceEvent) {

        try {

            // The parameter names are read from the SDK's static constants rather than hard-coded,
            // so the map keys match whatever the SDK defines.
            Class<?> afInAppEventParamClazz = Class.forName("com.appsflyer.AFInAppEventParameterName");
            Map<String, Object> afEventMap = new HashMap<>();

            afEventMap.put(afInAppEventParamClazz.getDeclaredField("REVENUE").get(null).toString(),
                    getCountryRevenue(context, sourceEvent));
            afEventMap.put(afInAppEventParamClazz.getDeclaredField("CONTENT_TYPE").get(null).toString(),
                    context.getString(R.string.fb_ad_impression));
            afEventMap.put(afInAppEventParamClazz.getDeclaredField("CONTENT_ID").get(null).toString(),
                    event);
            afEventMap.put(afInAppEventParamClazz.getDeclaredField("CURRENCY").get(null).toString(),
                    "USD");
            afEventMap.put(context.getString(R.string.timestamp),
                    System.currentTimeMillis());

            Class<?> afLibClazz = Class.forName("com.appsflyer.AppsFlyerLib");
            // getInstance is static, so the object passed to invoke is ignored; the singleton it
            // returns receives trackEvent.
            Object instance = afLibClazz.getDeclaredMethod("getInstance").invoke(afLibClazz);
            // The event name and the content type both use the fb_ad_impression string resource.
            afLibClazz.getDeclaredMethod("trackEvent", Context.class, String.class,
                    Map.class).invoke(instance, context, context.getString(R.string.fb_ad_impression), afEventMap);


        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException
                | InvocationTargetException | NoSuchFieldException e) {
        }
    }
}
