/*
 * Empty marker type for schedulers; it declares no methods.
 */
package com.elmetor.analytics.framework.scheduler;

public interface Scheduler {
}
