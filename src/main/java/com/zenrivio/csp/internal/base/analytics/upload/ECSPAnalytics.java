/*
 * Defines three analytics categories, each with a fixed integer code that getCategory returns.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

public enum ECSPAnalytics {
    None(0),
    MSMQ(1),
    Flume(2);

    int category;

    public int getCategory() {
        return category;
    }

    ECSPAnalytics(int category) {
        this.category = category;
    }
}
