/*
 * Contract that turns a placement id into a chosen string result.
 */
package com.zenrivio.admediation.offer.weighting;

public interface LayoutResolver {
    String resolve(String placementId);
}
