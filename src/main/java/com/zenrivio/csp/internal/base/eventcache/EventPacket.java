package com.zenrivio.csp.internal.base.eventcache;

/**
 * Class to store Event detials
 */
public class EventPacket {

	/**
	 * The data is logged in full when the packet is processed.
	 */
	private String data;
	
	/**
	 * A packet whose identity is null is deleted by the dispatcher without being dispatched.
	 */
	private EventIdentity identity;

	private String intentFilter;
	
	/**
	 * Gets the identity.
	 * @return the identity
	 */
	public EventIdentity getIdentity() {
		return identity;
	}

	/**
	 * Sets the intent filter.
	 * @param intentFilter
	 *            the new intent filter
	 */
	public void setIntentFilter(String intentFilter) {
		this.intentFilter = intentFilter;
	}

	/**
	 * Sets the identity.
	 * @param identity
	 *            the new identity
	 */
	public void setIdentity(EventIdentity identity) {
		this.identity = identity;
	}

	/**
	 * Gets the intent filter.
	 * @return the intent filter
	 */
	public String getIntentFilter() {
		return intentFilter;
	}

	/**
	 * Sets the data.
	 * @param data
	 *            the new data
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Gets the data.
	 * @return the data
	 */
	public String getData() {
		return data;
	}
	
	
	
}
