/*
 * Empty marker type for dispatchers; it declares no methods.
 */
package com.elmetor.analytics.framework.broadcast;

public interface Dispatcher {
}
