package com.zenrivio.csp.internal.base.eventcache;

/**
 * The Class Event Identity.
 */
public class EventIdentity {

	
	/**
	 * Four fields compared by EventStore.identitiesMatch when matching packets to registrations
	 * and subscriptions. EventStore.identityKey also builds map keys from them. Nothing here
	 * validates them, and any field may be null.
	 */
	String ppAppId;
	String eventId;
	String category;
	String eventAppId;

	/**
	 * Gets the product id.
	 * @return the product id
	 */
	public String getPpAppId() {
		return ppAppId;
	}

	/**
	 * Sets the product id.
	 * @param ppAppId
	 *            the new product id
	 */
	public void setPpAppId(String ppAppId) {
		this.ppAppId = ppAppId;
	}



	/**
	 * Gets the event id.
	 * @return the event id
	 */
	public String getEventId() {
		return eventId;
	}

	/**
	 * Sets the event id.
	 * @param eventId
	 *            the event id
	 */
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	/**
	 * Gets the category.
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Sets the category.
	 * @param category
	 *            the category
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Gets the app id.
	 * @return the app id
	 */
	public String getEventAppId() {
		return eventAppId;
	}

	/**
	 * Sets the event app id.
	 * @param eventAppId
	 *            the app id
	 */
	public void setEventAppId(String eventAppId) {
		this.eventAppId = eventAppId;
	}

}
