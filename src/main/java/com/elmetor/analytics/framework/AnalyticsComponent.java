/*
 * Declares an empty marker type for analytics components, with no methods.
 */
package com.elmetor.analytics.framework;

public interface AnalyticsComponent {
}
