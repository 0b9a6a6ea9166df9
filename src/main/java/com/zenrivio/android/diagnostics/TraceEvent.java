package com.zenrivio.android.diagnostics;

/**
 * Immutable event bracketed in EventTracker. end() passes only getId(), so begin and end must
 * produce the same id.
 */
public class TraceEvent implements EventTracker.TrackedEvent {

	private final String mType;
	private final String mComponent;
	private final String mName;
	private final String mId ;
	
	public TraceEvent(String type, String component, String name, String id) {
		mType = type;
		mComponent = component;
		mName = name;
		mId = id;
	}
	
	public void begin() {
		EventTracker.recordStart(this);
	}
	
	
	public void end() {
		EventTracker.recordEnd(getId());
	}
	
	@Override
	public String getComponent() {
		return mComponent;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getType() {
		return mType;
	}

}
