/*
 * Background service that, below API level 26 only, the alive lock manager starts and stops so the
 * process keeps running while alive locks are held. On creation it stops itself if no lock is
 * held. On destruction while locks remain it sets an alarm 500 ms ahead that starts it again.
 * onStartCommand applies or drops foreground mode with the shared notification, but only when the
 * static counter has moved since that instance last looked.
 */
package com.zenrivio.android.alivelock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.zenrivio.android.diagnostics.Log2;

import java.util.concurrent.atomic.AtomicInteger;

public class AliveService extends Service {

	/**
	 * Built from the first Context passed and reused for start, stop and the pending intent, so
	 * all three name the same component.
	 */
	private static volatile Intent serviceIntent;

	private static int notificationId;

	/**
	 * notificationId and notification are read together under the class lock in onStartCommand, so
	 * the id and notification form one pair.
	 */
	private static Notification notification;

	private static final AtomicInteger startCount = new AtomicInteger();

	/**
	 * Starts at 0, so while the shared counter is also 0 a start command leaves the foreground
	 * state untouched.
	 */
	private int lastStartCount;

	public static void start(final Context parent) {
		/* We do this only on systems before Android 8.0 */
		if (Build.VERSION.SDK_INT < 26) {
			Log2.debug(TAG2, "Trying to start AliveService");
			try {
				// Exceptions are logged and swallowed, so a failed start does not stop acquire
				// from returning a lock.
				parent.startService(getServiceIntent(parent));
			} catch (Exception ignored) {
				Log2.warn(TAG2, "start()", ignored);
			}
		}
	}

	public static void stop(final Context parent) {
		/* We do this only on systems before Android 8.0 */
		if (Build.VERSION.SDK_INT < 26) {
			Log2.debug(TAG2, "Trying to stop AliveService");
			try {
				parent.stopService(getServiceIntent(parent));
			} catch (Exception ignored) {
				Log2.warn(TAG2, "stop()", ignored);
			}
		}
	}

	private static Intent getServiceIntent(final Context child) {
		if (serviceIntent == null) {
			serviceIntent = new Intent(child, AliveService.class);
		}
		return (serviceIntent);
	}

	private static PendingIntent getPendingIntent(Context child) {
		// Request code 0 with FLAG_UPDATE_CURRENT yields one reusable pending intent for the
		// cached service intent.
		return PendingIntent.getService(child, 0, getServiceIntent(child), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public IBinder onBind(
			final Intent serviceIntent) {
		return (null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		/* Check is there are any alive lock, otherwise this was a leaking */
		final boolean isHeld;
		// Going through the delegate means a missing manager reads as not held, and the service
		// stops itself.
		isHeld = new AliveLockManagerDelegate(this).isHeld();
		if (isHeld == false) {
			Log2.debug(TAG2, "Started, but no alive lock is held.");
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		/* Schedule alive service again if needed */
		final boolean isHeld;
		isHeld = new AliveLockManagerDelegate(this).isHeld();
		if (isHeld) {
			Log2.debug(TAG2, "Destroyed, but still holing alive locks.");
			final AlarmManager manager;
			manager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// ELAPSED_REALTIME does not wake a sleeping device, so the restart fires 500 ms from
			// now or at the next wake after that.
			manager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, getPendingIntent(this));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int nid;
		Notification current;

		if (lastStartCount != startCount.get()) {
			lastStartCount = startCount.get();
			synchronized (AliveService.class) {
				nid = notificationId;
				current = notification;
			}
			if (current != null) {
				startForeground(nid, current);
			} else {
				// Passing true also removes the notification shown while in the foreground.
				stopForeground(true);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private static final String TAG2 = "AliveService";

}
