/*
 * Shares one WifiConnectivity among all guard instances through a static reference count: the
 * first guard creates it, and the release that brings the count to zero closes and drops it. Each
 * guard holds its reference until release or finalize. waitUntilConnected blocks on the guard's
 * own lock until Wi-Fi connects, the guard is released or cancelled, or the time runs out.
 */
package com.zenrivio.network;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

/**
 * This class controls Wifi connectivity using a reference counter.
 */
public final class WifiConnectivityGuard {

	private static WifiConnectivity wifiConnectivity;
	private static int refCount = 0;

	private boolean held = true;
	private boolean cancelled = false;
	private final Object lock = new Object();

	/**
	 * Creates instance of the guard taking and keeping the reference to WifiManager until {@link #release()} or
	 * {@link #finalize()} is called.
	 * 
	 * @param context
	 *            A context.
	 */
	public WifiConnectivityGuard(Context context) {
		acquire(context);
		enableWifi();
	}

	private static synchronized void acquire(Context context) {
		if (wifiConnectivity == null)
			wifiConnectivity = new WifiConnectivity(context);
		refCount++;
	}

	private void enableWifi() {
		synchronized (lock) {
			if (held)
				wifiConnectivity.enable2();
		}
	}

	private static synchronized void releaseWifiIfUnused() {
		refCount--;
		if (refCount == 0) {
			wifiConnectivity.close2();
			wifiConnectivity = null;
		}
	}

	public void release() {
		synchronized (lock) {
			// The held flag makes release idempotent, so an explicit release followed by finalize
			// lowers the shared count only once.
			if (held) {
				held = false;
				lock.notifyAll();
				releaseWifiIfUnused();
			}
		}
	}

	public void waitFor2(long timeout) {
		enableWifi();
		waitUntilConnected(timeout);
	}

	public void waitUntilConnected(long timeout) {
		synchronized (lock) {
			// Cancellation is reset on entry, so a cancel made before this call does not end it.
			cancelled = false;
			long startTime = SystemClock.elapsedRealtime();
			if (held && !cancelled)
				wifiConnectivity.scan();
			while (held && !cancelled && wifiConnectivity.isWifiActive()
					&& !wifiConnectivity.isConnectedToWifi()
					&& (wifiConnectivity.isScanning() || wifiConnectivity.hasKnownNetworkInRange())) {
				// tells us when wifi was turned on, not when we turned it on
				long baseTime = wifiConnectivity.getEnablingTimestamp();
				// The deadline counts from the earlier of Wi-Fi's switch-on and the call start:
				// switched on at 1000, called at 3000 with timeout 5000, the wait ends at 6000.
				if (baseTime > startTime)
					baseTime = startTime;
				long remaining = baseTime + timeout - SystemClock.elapsedRealtime();
				if (0 < remaining) {
					try {
						// Waiting in slices of at most 500 ms lets the loop recheck the Wi-Fi
						// state, and wait releases the lock so release or cancel can wake it
						// early.
						lock.wait((remaining > 500) ? 500 : remaining);
					} catch (InterruptedException e) {
						// in case of InterruptedException flow will continue
						continue;
					}
				} else {
					break;
				}
			}
			if (Log2.isLoggable(WifiConnectivityGuard.class.getSimpleName(), Log.DEBUG)) {
				Log2.debug(WifiConnectivityGuard.class.getSimpleName(), "waitFor(" + timeout + ") connected = "
						+ wifiConnectivity.isConnectedToWifi() + " {" + " mIsHeld = "
						+ held + ", mCancelled = " + cancelled
						+ ", startTime = " + startTime
						+ ", baseTime = " + wifiConnectivity.getEnablingTimestamp() + " }");
			}
		}
	}

	public boolean isConnected() {
		synchronized (lock) {
			return held && wifiConnectivity.isConnectedToWifi();
		}
	}

	public void cancel() {
		synchronized (lock) {
			if (held && !cancelled) {
				cancelled = true;
				lock.notifyAll();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			release();
		} finally {
			super.finalize();
		}
	}
}
