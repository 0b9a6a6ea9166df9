/*
 * Picks an offer for a placement by a weighted random draw. resolve loads the placement's offer
 * ids, and computeWeights scales each offer's weight by its unused impression share and lays the
 * weights end to end in offerStarts. A random index below totalWeight is then mapped back to the
 * offer whose range contains it. All fields apart from offerStore are rewritten by each resolve
 * call and read by the helpers.
 */
package com.zenrivio.admediation.offer.weighting;

import android.util.Log;

import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.android.diagnostics.Log2;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class WeightedOfferSelector implements LayoutResolver {
    private static final String TAG = WeightedOfferSelector.class.getSimpleName();

    private static final Integer ZERO = 0;

    private Set<String> offerIds;
    private Map<String, Integer> offerWeights = new HashMap<String, Integer>();
    private Map<String, Integer> offerStarts = new HashMap<String, Integer>();
    private Integer totalWeight = ZERO;
    private AdOfferStore offerStore;
    private String placementId;

    public WeightedOfferSelector(AdOfferStore offerStore) {

        this.offerStore = offerStore;
    }

    // Each offer covers the range [start, start + weight) of the total weight
    private String findOfferAt(Integer index) {

        // The ranges run contiguously from 0 to totalWeight, so iteration order does not matter.
        // With A=3 starting at 0 and B=5 starting at 3, index 4 falls in [3, 8) and gives B. A
        // zero weight gives an empty range that no index matches.
        for (String offerId : offerStarts.keySet()) {
            Integer offerStart = offerStarts.get(offerId);
            Integer offerEnd = offerStarts.get(offerId) + offerWeights.get(offerId);

            if ((offerStart <= index) && (offerEnd > index)) {
                return offerId;
            }
        }

        return "";
    }

    private void computeWeights() {

        // Clearing drops the offers left over from the previous placement.
        offerWeights.clear();
        offerStarts.clear();

        for (String offerId : offerIds) {
            Integer offerWeight = computeOfferWeight(offerId);

            offerWeights.put(offerId, offerWeight);
        }

        totalWeight = ZERO;

        // Starts are assigned only after every weight is known, and each offer starts where the
        // previous one ended.
        for (String offerId : offerWeights.keySet()) {
            offerStarts.put(offerId, totalWeight);

            totalWeight += offerWeights.get(offerId);
        }
    }

    private Integer computeOfferWeight(String offerId) {
        Integer maxWeight,
          impressionCap,
          impressionCount;

        //dynamic weight
        Double dynamicWeight;
        Double dWeight;
        Double cap,
          count;

        maxWeight = offerStore.getPlacementOfferWeight(placementId, offerId);

        impressionCap = offerStore.getImpressionCap(offerId);

        impressionCount = offerStore.getImpressionCount(offerId);

        dWeight = maxWeight.doubleValue();
        cap = impressionCap.doubleValue();
        count = impressionCount.doubleValue();

        if (cap < 0) {
            return maxWeight;
        } else if (cap == 0) {
            return ZERO;
        }

        // Weight shrinks in proportion to the impressions already used up
        dynamicWeight = (cap - count) / cap * dWeight;

        // A count above the cap makes the ratio negative, which is clamped to 0. For example, cap
        // 4 with 6 impressions gives -0.5 times the weight.
        dynamicWeight = dynamicWeight < 0 ? 0D : dynamicWeight;

        // For example, weight 10, cap 4 and count 1 give 3/4 of 10, which is 7.5 and rounds to 8.
        return (int) Math.round(dynamicWeight);

    }


    @Override
    public String resolve(String placementId) {

        this.placementId = placementId;
        String offerId = "";

        Set<String> relevantOffers = offerStore.getRelevantOfferIds(placementId);

        if (relevantOffers.isEmpty()) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "Placement ID " + placementId + " has no valid offers");
            }
        } else {
            this.offerIds = relevantOffers;

            computeWeights();

            // Reached, for example, when every offer's weight comes out 0; the empty string is
            // then returned.
            if (totalWeight <= 0) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "Placement ID " + placementId + " has no offers. Dynamic weight: " + totalWeight);
                }
            } else {
                Random wheelMaker = new Random();
                Integer offerPosition = wheelMaker.nextInt(totalWeight);

                offerId = findOfferAt(offerPosition);
            }
        }

        return offerId;
    }

}
