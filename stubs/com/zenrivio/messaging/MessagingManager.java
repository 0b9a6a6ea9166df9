/*
 * Stand-in for the maker's push messaging client (a push service that cannot be had): see
 * MessagingManagerImpl.
 */
package com.zenrivio.messaging;

public interface MessagingManager {
    /** Whether push messaging can be started. */
    boolean isReady();

    void start() throws Exception;
}
