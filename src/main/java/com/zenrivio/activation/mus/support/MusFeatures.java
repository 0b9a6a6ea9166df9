/*
 * Reports whether single bits are set in the MUS_FEATURELIST long from ConfigManager; each
 * accessor tests one power-of-two bit, and the list is read from config again on every call, so
 * nothing is cached.
 */
package com.zenrivio.activation.mus.support;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.wsstorage.ConfigManager;

public class MusFeatures {
    private Context context;

    public MusFeatures(Context context) {
        this.context = context;
    }

    private boolean isFeatureEnabled(long feature) {
        if (Log2.isLoggable("MUSFeaturesList", Log.DEBUG)) {
            Log2.debug("MUSFeaturesList",
                            "isConfigEnabled :" + ((getFeatureList() & feature) == feature)
                                            + " for " + feature);
        }
        // A feature counts as enabled only when all of its bits are set: with a list of 5 (binary
        // 101), features 1 and 4 give true and feature 2 gives false.
        return (getFeatureList() & feature) == feature ? true : false;
    }


    public long getFeatureList() {
        return ConfigManager.getInstance(context).getLongConfig(ConfigManager.Configuration.MUS_FEATURELIST);
    }

    public boolean isFeature1Enabled() {
        return (isFeatureEnabled(1));
    }

    public boolean isFeature2Enabled() {
        return (isFeatureEnabled(2));
    }

    public boolean isFeature4Enabled() {
        return (isFeatureEnabled(4));
    }

    public boolean isFeature16Enabled() {
        return (isFeatureEnabled(16));
    }

    public boolean isFeature8Enabled() {
        return (isFeatureEnabled(8));
    }

    public boolean isFeature32Enabled() {
        return (isFeatureEnabled(32));
    }

    public boolean isFeature64Enabled() {
        return (isFeatureEnabled(64));
    }

    public boolean isFeature128Enabled() {
        return (isFeatureEnabled(128));
    }

    /** Account linking runs at all: some MUS feature is on. */
    public boolean isEnabled() {
        // Any nonzero list counts, including bits that none of the accessors here test.
        return getFeatureList() != 0;
    }
}
