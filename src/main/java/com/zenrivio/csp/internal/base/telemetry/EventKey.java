/*
 * Identifies one telemetry aggregate by bucket, event name and the origin's application id, module
 * and component, for use as a map and cache key. equals and hashCode agree on these five fields,
 * and the origin's version takes no part in either.
 */
package com.zenrivio.csp.internal.base.telemetry;

public class EventKey {
	private String bucketId;
	private EventOrigin origin;
	private String eventName;
	
	public EventOrigin getOrigin() {
		return origin;
	}
	
	public void setEventName(String name) {
		this.eventName = name;
	}
	
	public void setOrigin(EventOrigin origin) {
		this.origin = origin;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}
	
	public String getBucketId() {
		return bucketId;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		
		if (other == null) {
			return false;
		}
		
		if (other.getClass() != this.getClass())
			return false;

		EventKey otherKey = (EventKey)other;
		
		// Apart from the identity check above, a key whose origin or any compared field is null
		// never equals another key, even one holding the same nulls.
		if (origin == null || otherKey.getOrigin() == null) {
			return false;
		}
		
		boolean nameEquals = (this.eventName != null && this.eventName.equals(otherKey.getEventName()))? true : false;
		boolean bktEquals = (this.bucketId != null && this.bucketId.equals(otherKey.getBucketId()))? true : false;
		
		boolean moduleEquals = (origin.getModule() != null && otherKey.getOrigin().getModule() != null && origin.getModule().equals(otherKey.getOrigin().getModule())) ? true : false;
		boolean appIdEquals = (origin.getAppId() != null && otherKey.getOrigin().getAppId() != null && origin.getAppId().equals(otherKey.getOrigin().getAppId())) ? true : false;
		boolean compomentEquals = (origin.getComponent() != null && otherKey.getOrigin().getComponent() != null && origin.getComponent().equals(otherKey.getOrigin().getComponent())) ? true : false;
		
		return (nameEquals && bktEquals && moduleEquals && appIdEquals && compomentEquals);
	}
	
	@Override
	public int hashCode() {
		StringBuilder builder = new StringBuilder();
		// Joins bucketId-appId-module-component-name, with nulls written as the text null, so
		// equal keys build identical strings and hash alike.
		builder.append(this.bucketId + "-");
		
		if(this.origin != null) {
			builder.append(this.origin.getAppId() + "-");
			builder.append(this.origin.getModule() + "-");
			builder.append(this.origin.getComponent() + "-");
		}
		
		builder.append(this.eventName);
		
		return builder.toString().hashCode();
	}
}
