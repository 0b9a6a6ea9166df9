package com.zenrivio.csp.internal.base.eventcache;

/**
 * Key and value routed along with a matching event.
 */
public class EventParam {
	/**
	 * Plain holder with no checks; key and value stay null until set.
	 */
	String key;
	String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
