package com.zenrivio.android.wifi;

import com.zenrivio.android.wifi.credential.Credentials;

/**
 * Determines the 'score' or usefulness of a set of credentials.
 */
public interface WifiCredentialScorer {

    /**
     * Scores a set of credentials.
     *
     * @param creds The credentials to score.
     * @return The score of the given credentials.
     */
    int score(Credentials creds);
}
