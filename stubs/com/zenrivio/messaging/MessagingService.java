/*
 * Stand-in for the maker's push messaging client (a push service that cannot be had), in the form
 * the anti-theft code calls it: see MessagingServiceImpl.
 */
package com.zenrivio.messaging;

public interface MessagingService {
    boolean isEnabled();

    /** The push registration id; null while not registered. */
    String getRegistrationId();

    void register() throws Exception;
}
