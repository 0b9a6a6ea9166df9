package com.zenrivio.csp.internal.base.eventcache;

/**
 * This interface defines methods an event listener in a CSP client must implement.
 */
public interface EventListener {
    public boolean handleEventId(String eventId);
    
    /**
     * The registration carries its own EventMatcher callback for checking packets.
     */
    public boolean handleRegistration(EventRegistration2 registration, String registrationID);

    public boolean handlePacket(EventPacket packet);
}
