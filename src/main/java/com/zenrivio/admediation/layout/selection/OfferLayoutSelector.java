/*
 * Chooses the layout name for an offer from the selection mode stored in AdOfferStore, either
 * forcing a fixed name or handing off to a RandomLayoutPicker that draws among the offer's
 * layouts.
 */
package com.zenrivio.admediation.layout.selection;

import android.util.Log;

import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.android.diagnostics.Log2;

import java.security.InvalidParameterException;

public class OfferLayoutSelector implements LayoutSelector {
    private static final String TAG = OfferLayoutSelector.class.getSimpleName();
    private AdOfferStore offerStore;

    public OfferLayoutSelector(AdOfferStore offerStore) {
        this.offerStore = offerStore;
    }

    /**
     * Creates a new picker on every call, so the offer id and layout set that it caches never
     * carry over between selections.
     */
    public LayoutSelector createLayoutPicker() {
        return new RandomLayoutPicker(offerStore);
    }

    @Override
    public String selectLayout(String offerId) {

        if (null == offerId || offerId.isEmpty()) {
            throw new InvalidParameterException("Invalid Offer ID");
        }

        // Any mode other than 0, 1 or 2 leaves this empty, and the empty string is returned.
        String layout = "";
        Integer layoutSelected = offerStore.getLayoutSelection(offerId);

        // 0 lets the picker choose among the offer's layouts, 1 and 2 force a fixed layout
        if (layoutSelected == 0) {
            layout = createLayoutPicker().selectLayout(offerId);
        } else if (layoutSelected == 1) {
            layout = "Layout A";
        } else if (layoutSelected == 2) {
            layout = "Layout B";
        }

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Offer ID " + offerId + " has layout selected: " + layout);
        }
        return layout;
    }
}
