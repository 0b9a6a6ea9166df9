/*
 * Callback interface receiving start, per-content result with rating, and finish notifications.
 */
package com.zenrivio.android.gti;

public interface GtiCallback {
    void onStart();

    void onResult(GtiContent content, GtiRating rating);

    void onFinish();
}
