/*
 * Resolves the revenue value for an ad event from a per-country map stored on the device.
 * lookupRevenue takes the id out of the event string, then loadRevenueMap fetches the stored
 * object for the country through getStoredValue. Anything that is not a HashMap, including a
 * missing entry, becomes an empty map, so an unknown country or id yields null.
 */
package com.zenrivio.admediation.analytics.fbrevenue;

import android.content.Context;

import com.zenrivio.admediation.utils.AdUtils;

import java.util.HashMap;

/**
 * FbAdRevenueLookup.java - Lookup Ad revenue from ad revenue Map
 * key: id taken from the source event
 * value: ad revenue
 */
public class FbAdRevenueLookup {
    private final Context context;

    public FbAdRevenueLookup(Context context) {
        this.context = context;
    }

    /**
     * The event must contain at least one underscore, or reading index 1 throws; for "ad_123_x"
     * the id looked up is "123". Returns null when the id has no entry.
     */
    public String lookupRevenue(String sourceEvent, String countryCode) {
        String[] sourceEventArr = sourceEvent.split("_");
        String sourceString = sourceEventArr[1];
        HashMap<String, String> revenueMap = loadRevenueMap(countryCode);
        return revenueMap.get(sourceString);
    }

    /**
     * Never returns null, so callers can call get without a check.
     */
    public HashMap<String, String> loadRevenueMap(String countryCode) {
        HashMap<String, String> map;
        Object data = getStoredValue(countryCode);
        if (data instanceof HashMap) {
            map = (HashMap) data;
        } else {
            map = new HashMap<>();
        }

        return map;
    }

    public Object getStoredValue(String countryCode) {
        // The storage key is the fixed prefix plus the country code exactly as passed;
        // FbAdRevenueTracker passes it upper-cased.
        return AdUtils.loadObject(context, "FB_ADS_REVENUE_FOR_" + countryCode);
    }


}
