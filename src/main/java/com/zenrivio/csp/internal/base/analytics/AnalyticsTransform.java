package com.zenrivio.csp.internal.base.analytics;

import android.content.Context;

/**
 * One stage of the analytics pipeline: a filter that may skip an event or a transform that
 * rewrites it.
 */
public interface AnalyticsTransform {

    AnalyticsPipe getPipe();

    void setConfig(EventConfig config);

    void setContext(Context context);

    boolean isApplicable(AnalyticsEvent event);

    void applyTransform(AnalyticsEvent event);

    boolean shouldSkip(AnalyticsEvent event);
}
