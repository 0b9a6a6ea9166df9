/*
 * A single destination that accepts an event's data and reports success.
 */
package com.elmetor.analytics.framework.broadcast;

public interface Sink {
    boolean send(DataSource dataSource);
}
