package com.zenrivio.android.gti;

public interface GtiScorer {
    /**
     * Returns an integer score for the content.
     */
    int score(final GtiContent content);
}
