package com.zenrivio.AppPrivacy.cloudscan;

import com.zenrivio.cloudscan.mc20.PrivacyReputation;

/**
 * What the real-time privacy scan of a newly installed app reports.
 */
public interface RealtimeScanEvents {
    interface Listener {
        void onScanStart();

        void onScanResult(PrivacyReputation result);

        void onErrorCode(int errorCode);
    }
}
