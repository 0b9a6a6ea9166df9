/*
 * Lifecycle hooks driven by the component manager: initialize on reload, reset on start,
 * onLowMemory on stop.
 */
package com.zenrivio.android.component;

public interface Component {
	String getName();

	void initialize();

	void onLowMemory();

	void reset();
}
