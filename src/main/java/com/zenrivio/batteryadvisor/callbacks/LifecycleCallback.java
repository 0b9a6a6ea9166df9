/*
 * Declares the three lifecycle hooks an implementer receives: start, stop and release.
 */
package com.zenrivio.batteryadvisor.callbacks;

public interface LifecycleCallback {
    public void onStart();
    
    public void onStop();
    
    public void onRelease();
}
