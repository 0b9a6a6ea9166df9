package com.zenrivio.floatingwindow;

/**
 * Told when the presenter's window is created and when it is released.
 */
public interface FloatingWindowListener {
    void onWindowCreated();

    void onWindowReleased();
}
