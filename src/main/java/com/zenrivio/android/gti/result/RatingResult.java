package com.zenrivio.android.gti.result;

import com.zenrivio.android.gti.GtiRating;

/**
 * A rating of a looked-up URL: the URL asked for (source), the URL the lookup was made with
 * (description), what the server said of it, and the error status of the lookup.
 */
public interface RatingResult extends GtiRating {
    String getSource();

    String getDescription();

    int[] getCategories();

    String getHost();

    GtiError getError();
}
