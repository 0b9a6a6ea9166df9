package com.zenrivio.AppPrivacy.cloudscan;

import com.zenrivio.cloudscan.mc20.ReputationResult;

/**
 * The privacy cloud scan, as its listeners (PrivacySettings.addScanListener) hear of it.
 */
public interface CloudScanner {
    interface Listener {
        void onCloudScanProgress(ReputationResult rep, int position, int total);

        void onCloudScanResult(int status, CloudScanResult result);

        void onCloudScanDone();
    }
}
