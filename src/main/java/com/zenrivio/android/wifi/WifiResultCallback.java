package com.zenrivio.android.wifi;

import com.zenrivio.android.wifi.result.WifiResult;

/**
 * Receives the result of a Wi-Fi check.
 */
public interface WifiResultCallback {
    void onResult(WifiResult result);
}
