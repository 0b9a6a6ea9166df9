/*
 * Gives LifecycleCallback an implementation whose start, stop and release hooks all do nothing,
 * for callers that need none of them.
 */
package com.zenrivio.batteryadvisor.callbacks;

/**
 * Provides an empty implementation of LifecycleCallback
 *
 */
public class DefaultLifecycleCallback implements LifecycleCallback {

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRelease() {
    }    
    
}
