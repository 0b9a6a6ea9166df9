/*
 * Receives each risk a detector reports, along with the credentials of the network it was found
 * on.
 */
package com.zenrivio.android.wifi.impl.monitor;

import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.result.WifiRisk;

/**
 * RiskListener is notified, when the detector find some abnormal results.
 * 
 */
public interface RiskListener {
    void onRiskDetected(Credentials credentials, WifiRisk risk);
}
