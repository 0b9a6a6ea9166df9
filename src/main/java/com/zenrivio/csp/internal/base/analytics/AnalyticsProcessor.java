/*
 * Contract for consumers of an AnalyticsEvent or an EventRecord that report success as a boolean
 * and expose a record and an error.
 */
package com.zenrivio.csp.internal.base.analytics;

import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;

public interface AnalyticsProcessor {
    boolean process(AnalyticsEvent event);
    boolean processRecord(EventRecord record);

    EventRecord getRecord();
    ErrorDetails getError();
}
