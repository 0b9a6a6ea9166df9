package com.zenrivio.csp.internal.base.eventcache;

/**
 * Describe the keys to be passed to the subscribers of event
 */
public class EventRegistration {

	/**
	 * The identity supplies the dispatcher's map key. The param is passed unchanged to
	 * CspManager.routeEvent for each matching packet.
	 */
	EventIdentity identity;
	EventParam param;

	public EventIdentity getIdentity() {
		return identity;
	}

	public void setParam(EventParam param) {
		this.param = param;
	}

	public void setIdentity(EventIdentity identity) {
		this.identity = identity;
	}

	public EventParam getParam() {
		return param;
	}

}
