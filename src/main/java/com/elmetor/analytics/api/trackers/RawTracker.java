package com.elmetor.analytics.api.trackers;

import android.content.Context;

import com.elmetor.analytics.framework.BaseEvent;

/**
 * Tracker whose fields are all set manually.
 *
 */
public class RawTracker extends BaseEvent {

    /**
     * No type or identifier is preset, so the caller adds every key.
     */
    public RawTracker() {
    }

    @Deprecated
    public RawTracker(Context context) {
        super(context);
    }

    /**
     * Set a raw value manually.
     *
     * @param key   Key value.
     * @param value A value associated with the Key value passed in.
     *
     * @return RawTracker object to chain with.
     */
    @Override
    public RawTracker add(final String key, final String value) {
        // This override only narrows the return type, so chained calls keep the RawTracker type.
        super.add(key, value);
        return this;
    }
}
