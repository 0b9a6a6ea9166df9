package com.zenrivio.android.gti;

public interface GtiRating {
    enum Risk {
        Unspecified,
        Low,
        Medium,
        High
    }

    /**
     * Returns the risk level associated with the content
     */
    Risk getRisk();

    GtiContentType getContentType();
}
