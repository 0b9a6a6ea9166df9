/*
 * Contract for asking whether protection is enabled, whether a given path is protected, and at
 * what level, with ChangeObserver listeners for updates.
 */
package com.zenrivio.vsm.sdk;

import com.zenrivio.utils.ChangeObserver;

public interface ProtectionMgr {
	void addListener(ChangeObserver listener);
	void removeListener(ChangeObserver listener);
	boolean isEnabled();
	boolean isProtected(final String path);
	int getLevel();
}
