package com.zenrivio.batteryadvisor.rank;

import android.content.Context;

import com.zenrivio.batteryadvisor.rank.apps.RankStats;

/**
 * Rates the device's measured drain rate (kept by Stats) against the drain rates of this device
 * model from the battery cloud: 0 normal, 1 low, 2 middle, 3 high. Without them it gives 0.
 */
public class HogAppRanker {
    private static final String[] LEVELS = {"drain_rate_low", "drain_rate_mid", "drain_rate_hight"};

    public int getHogLevel(Context context) {
        float rate = RankStats.getFloat(context, "device_drain_rate");
        int level = 0;
        for (int i = 0; i < LEVELS.length; i++) {
            float limit = RankStats.getFloat(context, LEVELS[i]);
            if (limit > 0 && rate >= limit) {
                level = i + 1;
            }
        }
        return level;
    }
}
