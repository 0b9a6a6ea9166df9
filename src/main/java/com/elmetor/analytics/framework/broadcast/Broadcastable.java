/*
 * Contract for sending one data source onward, returning whether it succeeded.
 */
package com.elmetor.analytics.framework.broadcast;

public interface Broadcastable {
    boolean broadcast(DataSource dataSource);
}
