package com.zenrivio.android.gti.resolve;

import com.zenrivio.android.gti.GtiContent;
import com.zenrivio.android.gti.model.RatingRequest;

/**
 * Turns content to rate into a rating request.
 */
public interface Processor {
    RatingRequest process(GtiContent content);
}
