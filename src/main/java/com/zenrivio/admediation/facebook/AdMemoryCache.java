/*
 * Holds loaded ads per placement id in insertion order and drops them once they are older than the
 * configured expiration time. addAd and pollAd prune a placement's list before changing it.
 * countAds prunes a copy with a tighter age limit, so ads close to expiry are not counted as
 * stock.
 */
package com.zenrivio.admediation.facebook;

import android.util.Log;

import com.zenrivio.admediation.Ad;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdMemoryCache {

    private final String tag = AdMemoryCache.class.getSimpleName();
    private Map<String, ArrayList<Ad>> adsByPlacement = new HashMap<>();
    private final String thresholdKey = "ads_expiration_threshold";
    private final String expirationKey = "fb_ad_expiration_time";


    protected AdMemoryCache() {
    }

    /**
     * Removes ads whose age in milliseconds is at least threshold; the index is stepped back after
     * each removal because later items shift left.
     */
    private void removeExpired(ArrayList<Ad> ads, long threshold) {
        for (int i = 0; i < ads.size(); i++) {
            if (System.currentTimeMillis() - ads.get(i).getTimestamp() >= threshold) {
                ads.remove(ads.get(i));
                i--;
            }
        }
    }

    /**
     * Returns and removes the oldest unexpired ad, or null when the placement has none.
     */
    public Ad pollAd(String pid) {
        ArrayList<Ad> ads = adsByPlacement.get(pid);
        if (ads != null) {
            removeExpired(ads, getLongConfig(expirationKey));
            if (!ads.isEmpty()) {
                Ad ad = ads.get(0);
                ads.remove(ad);
                return ad;
            }
        }
        return null;
    }

    public void addAd(String pid, Ad ad) {
        if (Log2.isLoggable(tag, Log.DEBUG))
            Log2.debug(tag, " placemnet id " + pid + " ad ");
        ArrayList<Ad> ads = adsByPlacement.get(pid);
        if (ads == null) {
            ads = new ArrayList<Ad>();
        }
        removeExpired(ads, getLongConfig(expirationKey));

        ads.add(ad);
        adsByPlacement.put(pid, ads);
    }

    public int countAds(String pid) {
        if (pid == null || adsByPlacement.get(pid) == null) {
            return 0;
        }
        ArrayList<Ad> ads = new ArrayList<Ad>();
        ads.addAll(adsByPlacement.get(pid));
        // Counts only ads younger than expiration minus threshold. With values of 3600000 and
        // 600000, an ad 3100000 ms old is still stored but is not counted.
        removeExpired(ads, (getLongConfig(expirationKey) - (getLongConfig(thresholdKey))));
        if (Log2.isLoggable(tag, Log.DEBUG))
            Log2.debug(tag, "cached ads count  " + ads.size());
        return ads.size();
    }

    public long getLongConfig(String configKey) {
        return ConfigurationRegistry.getConfigLoader().getLong(configKey);
    }

}
