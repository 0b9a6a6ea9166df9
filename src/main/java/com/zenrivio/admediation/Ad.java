package com.zenrivio.admediation;

/**
 * An ad as the loaders hand it back to their listener.
 */
public interface Ad {

    String getPlacementId();

    int getAdType();

    AdNetwork.Type getAdNetwork();

    String getOfferId();

    String getLayout();

    String getSourceUrl();

    long getTimestamp();

    void setTimestamp(long timestamp);
}
