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
     * Called with the results of a scan.
     *
     * @param result The result found.
     */
    void onRiskFound(WifiResult result);

    /**
     * Stops scanning the wireless environment.
     */
    void stop();
}
