/*
 * Front for the alive lock manager that finds the "mfe.alivelock" framework item and caches it in
 * a static field shared by every instance. When no implementation is found, acquire returns a
 * DummyAliveLock and isHeld returns false, and each logs a warning.
 */
package com.zenrivio.android.alivelock;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;

public final class AliveLockManagerDelegate implements AliveLockManager {

	/**
	 * Volatile so a manager found on one thread is seen by instances built on others; it stays
	 * null, and lookups repeat, until one succeeds.
	 */
	private static volatile AliveLockManager sharedDelegate;

	private AliveLockManager delegate;

	public AliveLockManagerDelegate(final Context child) {
		delegate = sharedDelegate;
		if (delegate == null) {
			// A null result is not cached, so the next instance made with a Context tries the
			// lookup again.
			delegate = (AliveLockManager) (FrameworkManager.getInstance(child).findItem("mfe.alivelock"));
			if (delegate != null) {
				sharedDelegate = delegate;
			} else {
				Log2.warn(TAG2, "Implementation not found.");
			}
		}
	}

	@Override
	public AliveLock acquire(String tag) {
		AliveLock lock;
		if (delegate != null) {
			lock = delegate.acquire(tag);
		} else {
			lock = new DummyAliveLock();
			Log2.warn(TAG2, "acquireAliveLock() returning dummy lock.");
		}
		return (lock);
	}

	@Override
	public boolean isHeld() {
		boolean result;
		if (delegate != null) {
			result = delegate.isHeld();
		} else {
			result = false;
			Log2.warn(TAG2, "isHeldAliveLock() returning false.");
		}
		return (result);
	}

	private static final String TAG2 = "AliveLockManagerDelegate";
}
