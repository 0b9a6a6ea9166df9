package com.zenrivio.android.wifi;

import com.zenrivio.android.wifi.result.WifiResult;

/**
 * This defines an interface for scanning the wireless environment.
 * <p/>
 * Results are communicated back using the defined listener type.
 */
@SuppressWarnings("unused")
public interface WifiScanner {

    /**
     * Starts scanning the wireless environment.
     */
    void start();

    /**
     * Adds a callback to be made with scan results.
     *
     * @param listener The listener to add.
     */
    void addListener(WifiResult listener);

    /**
     * Stops scanning the wireless environment.
     */
    void stop();
}
