package com.zenrivio.app;

import android.app.Activity;

/**
 * The callbacks factory interface
 */
public interface ActivityCallbacksFactory {
    /**
     * Create ActivityLifecycleCallbacks
     *
     * @param activity
     *            the Activity
     * @return the implementation of callbacks
     */
    ActivityLifecycleCallbacks createCallbacks(Activity activity);
}
