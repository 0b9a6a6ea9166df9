/*
 * Feature identifiers, each paired with the integer id that getFeature returns.
 */
package com.zenrivio.csp.internal.constants;

public enum CspFeature {

    OFFLINE_ENROLLMENT(0);

    int feature;

    CspFeature(int id) {
        feature = id;
    }

    public int getFeature() {
        return feature;
    }
}
