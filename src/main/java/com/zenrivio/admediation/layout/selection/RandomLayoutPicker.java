/*
 * Picks a layout for an offer at random among those still under their impression cap. selectLayout
 * stores the offer id and its layout set in fields, which filterValidLayouts and pickRandomLayout
 * then read, so those helpers only work after that assignment.
 */
package com.zenrivio.admediation.layout.selection;

import android.util.Log;

import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.android.diagnostics.Log2;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class RandomLayoutPicker implements LayoutSelector {
    private static final String TAG = RandomLayoutPicker.class.getSimpleName();

    private Set<String> layouts;
    private String offerId;
    private AdOfferStore offerStore;

    public RandomLayoutPicker(AdOfferStore layoutStore) {
        this.offerStore = layoutStore;
    }

    // A negative cap means unlimited, a cap of 0 disables the layout
    private Set<String> filterValidLayouts() {
        Set<String> validLayouts = new HashSet<String>();
        // A layout survives if its cap is negative, or positive and above its count. For example,
        // cap 5 with 3 impressions is kept, and cap 5 with 5 is dropped.
        for (String layout : layouts) {
            Integer layoutImpressionCap = offerStore.getLayoutImpressionCap(offerId, layout);

            if (layoutImpressionCap < 0) {
                validLayouts.add(layout);
            } else if (0 != layoutImpressionCap) {
                Integer count = offerStore.getLayoutImpressionCount(offerId, layout);

                if (count < layoutImpressionCap) {
                    validLayouts.add(layout);
                }
            }
        }

        return validLayouts;
    }

    private String pickRandomLayout() {

        String layout = "";
        Integer layoutSize = Integer.valueOf(layouts.size());

        // An empty set here means every layout was filtered out, and the empty string is returned.
        if (layoutSize != 0) {
            Random layoutPicker = new Random();
            Integer layoutIndex = layoutPicker.nextInt(layouts.size());
            // HashSet order is unspecified, but each index is equally likely, so each surviving
            // layout has the same chance.
            layout = layouts.toArray()[layoutIndex].toString();
        }

        return layout;
    }

    @Override
    public String selectLayout(String offerId) {
        this.offerId = offerId;
        Set<String> layouts = offerStore.getLayoutsFor(offerId);

        String layout;

        if (layouts.isEmpty()) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "Offer ID " + offerId + " has no valid layouts");
            }
            layout = "";
        } else {
            this.layouts = layouts;
            this.layouts = filterValidLayouts();
            layout = pickRandomLayout();
        }

        return layout;
    }

}
