package com.zenrivio.AppPrivacy;

import com.zenrivio.cloudscan.mc20.ReputationResult;

import java.util.List;

/**
 * What the privacy screens are told: new reputations from the cloud, and removed apps.
 */
public interface PrivacyEvents {
    interface Listener {
        void onCloudScanResults(List<ReputationResult> result);

        void finishIfRemoved(List<String> pkgs);
    }
}
