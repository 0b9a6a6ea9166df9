package com.zenrivio.assistant.sensors;

/**
 * A keyed source of state that tells StateListeners when its state changes; start and stop control
 * its refreshing.
 */
public interface SensorSource {

    /**
     * Get key
     */
    String getKey();

    /**
     * Add listener
     */
    void addListener(StateListener listener);

    /**
     * Refresh item
     */
    void refresh();

    /**
     * Remove listener
     */
    void removeListener(StateListener listener);

    /**
     * Pause refresh
     */
    void pause();

    /**
     * Start refresh
     */
    void start();

    /**
     * Stop refresh
     */
    void stop();
}
