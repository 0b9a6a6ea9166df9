/*
 * Holds one event registration: the identity it applies to, its parameter data and the matcher
 * used to test packets against that data; all fields start null and are set through setters.
 */
package com.zenrivio.csp.internal.base.eventcache;

public class EventRegistration2 {
    private EventIdentity identity;
    private EventParam data;
    private EventMatcher callback;        

    public EventRegistration2() {
    }

    public EventIdentity getIdentity() {
        return identity;
    }

    public void setData(EventParam data) {
        this.data = data;
    }

    public void setIdentity(EventIdentity identity) {
        this.identity = identity;
    }

    public void setCallback(EventMatcher callback) {
        this.callback = callback;
    }
    
    public EventParam getData() {
        return data;
    }
    
    public EventMatcher getCallback() {
        return callback;
    }
}
