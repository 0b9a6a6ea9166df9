/*
 * Contract for a destination that accepts EventBatch submissions and reports readiness.
 */
package com.zenrivio.csp.internal.base.telemetry;

public interface EventSink {
    public boolean submit(EventBatch eventBatch);
    public boolean isEnabled();
    public boolean isReady();
    public boolean canSend();
}
