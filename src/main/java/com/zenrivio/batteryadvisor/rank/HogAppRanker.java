package com.zenrivio.batteryadvisor.rank;

import android.content.Context;

import com.zenrivio.batteryadvisor.rank.apps.RankStats;
import com.zenrivio.remaintimelib.RemainTimeManager;

/**
 * Rates how fast the battery drains now against the drain rates of this device model from the
 * battery cloud: 0 normal, 1 low, 2 middle, 3 high. Without cloud rates it gives 0.
 */
public class HogAppRanker {
    public int getHogLevel(Context context) {
        RemainTimeManager rtm = RemainTimeManager.getInstance(context);
        if (rtm.isCharging() || rtm.getRemainingMillis() <= 0) {
            return 0;
        }
        // Percent per hour.
        float rate = rtm.getRemainingPercent() * 3600000f / rtm.getRemainingMillis();
        if (rate >= RankStats.getFloat(context, "drain_rate_hight") && RankStats.getFloat(context, "drain_rate_hight") > 0) {
            return 3;
        }
        if (rate >= RankStats.getFloat(context, "drain_rate_mid") && RankStats.getFloat(context, "drain_rate_mid") > 0) {
            return 2;
        }
        if (rate >= RankStats.getFloat(context, "drain_rate_low") && RankStats.getFloat(context, "drain_rate_low") > 0) {
            return 1;
        }
        return 0;
    }
}
