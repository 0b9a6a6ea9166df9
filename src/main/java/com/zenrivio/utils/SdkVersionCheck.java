/*
 * A ContextCondition that answers whether the device's API level is at least minSdk, or the
 * opposite when invert is set. getChecker hands out one shared instance per minSdk and invert pair
 * from two lazily created SparseArrays. Each instance computes its answer once, caches it and
 * never uses the context.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

public class SdkVersionCheck implements ContextCondition {
    private static SparseArray<ContextCondition> plainCheckers = null;
    private static SparseArray<ContextCondition> invertedCheckers = null;
    private final int minSdk;
    private final boolean invert;
    private Boolean result = null;

    public static synchronized ContextCondition getChecker(int minSdk, boolean invert) {
        SparseArray checkers;
        if(!invert) {
            if(plainCheckers == null) {
                plainCheckers = new SparseArray();
            }

            checkers = plainCheckers;
        } else {
            if(invertedCheckers == null) {
                invertedCheckers = new SparseArray();
            }

            checkers = invertedCheckers;
        }

        ContextCondition condition = (ContextCondition)checkers.get(minSdk);
        if(condition == null) {
            condition = new SdkVersionCheck(minSdk, invert);
            checkers.put(minSdk, condition);
        }

        return condition;
    }

    protected SdkVersionCheck(int minSdk, boolean invert) {
        this.minSdk = minSdk;
        this.invert = invert;
    }

    public synchronized boolean isEnabled(Context context) {
        if(this.result == null) {
            boolean sdkChecked = Build.VERSION.SDK_INT >= this.minSdk;
            // SDK_INT is fixed for the process, so the cached value never goes stale. For example,
            // minSdk 23 with invert on API 21 gives true.
            this.result = Boolean.valueOf((this.invert?!sdkChecked:sdkChecked));
        }

        return this.result.booleanValue();
    }
}
