/*
 * Declares a named Wi-Fi scanner: callers set a ScanListener, then call scan with credentials, and
 * start and finish are reported through that listener.
 */
package com.zenrivio.android.wifi.impl.scanner;

import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.result.WifiRisk;

public interface WifiScanner {
    interface ScanListener {
        void onScanStarted(WifiScanner scanner, Credentials credentials);

        void onScanFinished(WifiScanner scanner, Credentials credentials, WifiRisk risk);
    }

    String getName();

    void scan(Credentials credentials);

    void setListener(ScanListener listener);
}
