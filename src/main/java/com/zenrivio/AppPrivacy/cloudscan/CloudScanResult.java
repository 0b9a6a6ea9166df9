package com.zenrivio.AppPrivacy.cloudscan;

import com.zenrivio.cloudscan.mc20.ReputationResult;

import java.util.List;

/**
 * The reputations a privacy cloud scan brought.
 */
public class CloudScanResult {
    public final List<ReputationResult> reputations;

    public CloudScanResult(List<ReputationResult> reputations) {
        this.reputations = reputations;
    }
}
