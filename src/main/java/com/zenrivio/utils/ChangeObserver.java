/*
 * Callback that AsyncChangeObservable runs through its handler whenever a pending change is
 * dispatched.
 */
package com.zenrivio.utils;

public interface ChangeObserver {
    void onChanged();
}
