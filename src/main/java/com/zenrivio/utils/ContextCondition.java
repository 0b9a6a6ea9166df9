/*
 * Single callback that decides from an Android Context whether something is enabled.
 */
package com.zenrivio.utils;

import android.content.Context;

public interface ContextCondition {
    public abstract boolean isEnabled(Context context);
}
