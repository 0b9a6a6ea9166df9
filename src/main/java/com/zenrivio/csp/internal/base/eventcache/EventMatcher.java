package com.zenrivio.csp.internal.base.eventcache;

/**
 * Set through EventRegistration2.setCallback and given that registration's EventParam.
 */
public interface EventMatcher {
	/**
	 * Checks whether a packet matches the given registration data.
	 */
	public boolean matchesRegistration(EventPacket packetToCompare, EventParam data);
}
