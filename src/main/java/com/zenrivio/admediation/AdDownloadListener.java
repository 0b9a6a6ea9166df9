package com.zenrivio.admediation;

/**
 * Told the result of an offer download.
 */
public interface AdDownloadListener {

    void onError(AdError error);

    /**
     * @param offerId the id the downloaded offer was installed under
     */
    void onDownloadComplete(String offerId);
}
