/*
 * Callback that sensor sources invoke when their observed state changes.
 */
package com.zenrivio.assistant.sensors;

public interface StateListener {
    void onStateChanged();
}
