package com.zenrivio.android.framework;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableWakeLock;
import com.zenrivio.android.utils.RuntimeRepository;

/**
 * Handle the Broadcast Intents and re-dispatch them when the framework is ready.<br>
 * 
 * Broadcast intents are defined as to be postponed by
 * {@link PostponableReceiver}. And it is postponed only when
 * framework is pending initialization.
 * 
 */
public final class EventPostponer extends JobIntentService {

	private static final String TAG = "EventPostponer"; 
		
	/** Intent extra to postponed intent */
	private static final String EXTRA_INTENT = "mfe.postpone.intent";
	/** Intent extra for the component name of receiver */
	private static final String EXTRA_COMP = "mfe.postpone.comp";
	/** Intent extra to wake lock broadcast while dispatching it */
	private static final String EXTRA_WAKE_LOCK = "mfe.postpone.wakelock";
		
	/**
	 * Dispatch postponed Broadcast Intents till framework is initialized.
	 * 
	 * @param appContext The Application Context.
	 */
	static void dispatchPostponedBroadcasts(Context appContext) {
		try {
			Intent intent = new Intent(appContext, EventPostponer.class);
			// Uses job id 100, like every enqueue in this class. A failure is logged, not thrown.
			enqueueWork(appContext, EventPostponer.class, 100, intent);
		} catch (Exception e) {
			Log2.warn(TAG, "dispatchPostponedBroadcasts()", e);
		}
	}
	
	/**
	 * Acquire timed wake lock to expire in 60 seconds, then add it into
	 * the broadcast Intent to dispatch it.
	 * 
	 * @param appContext The Application Context.
	 * @param intent The Intent to add wake lock ID, it will be extracted when the broadcast is dispatched.
	 */
	private static void acquireWakeLock(Context appContext, Intent intent) {
		TraceableWakeLock wakeLock = new TraceableWakeLock(appContext, PowerManager.PARTIAL_WAKE_LOCK, "framework", "EventPostponer");
		// Not reference counted, so a single release frees it however often it was acquired.
		wakeLock.setReferenceCounted(false);
        wakeLock.acquireTimed(60000); // Expires after 60 seconds.
		// A wake lock cannot travel in an Intent, so it is kept in RuntimeRepository and only the
		// parcelable stub goes into the extra.
		RuntimeRepository.Stub id = RuntimeRepository.getInstance().add2(wakeLock);
		intent.putExtra(EXTRA_WAKE_LOCK, id);
	}
	
	/**
	 * Postpone the Broadcast Intent if framework is pending initialization, and optionally keep awake.<br>
	 * The postponer Intent carries the component name of {@code receiver} and the
	 * original broadcast Intent (unwrapped if it was already postponed), plus a
	 * wake lock id if {@code keepAwake} is {@code true}.
	 * 
	 * @param appContext The Application Context.
	 * @param receiver The broadcast receiver that defers the broadcast Intent.
	 * @param intent The broadcast Intent to process this time.
	 * @param keepAwake {@code true} to acquire wake lock, otherwise {@code false}.
	 * @return {@code true} if postponed successfully, otherwise {@code false}.
	 */
	static boolean postponeBroadcast(Context appContext, BroadcastReceiver receiver, Intent intent, boolean keepAwake) {
		// When the framework is already initialized this returns false at once, so the caller
		// handles the broadcast itself.
		final FrameworkManager framework = FrameworkManager.getInstance(appContext);
		// Don't postpone broadcast Intent if framework is initialized.
		if (!framework.isInitialized()) {
			// Get the event postponer Intent to dispatch the broadcast.
			Intent postponerIntent = new Intent(appContext, EventPostponer.class);
			try {
				// Add the receiver component name before it is stored into the postponer Intent.
				postponerIntent.putExtra(EXTRA_COMP, new ComponentName(appContext, receiver.getClass()));
				// Store the broadcast Intent into the postponer Intent, it is unwrapped by the receiver.
				if (!hasPostponedIntent(intent)) {
					postponerIntent.putExtra(EXTRA_INTENT, intent);
				} else {
					postponerIntent.putExtra(EXTRA_INTENT, unwrapIntent(intent));
					// Release the wake lock of the previously postponed Intent if there is any.
					releaseWakeLock(intent);
				}
				// Acquire timed wake lock to keep awake while dispatching it.
				if (keepAwake) {
					// The lock id goes into postponerIntent, so the catch below can release it if
					// enqueuing fails.
					acquireWakeLock(appContext, postponerIntent);
				}
				enqueueWork(appContext, EventPostponer.class, 100, postponerIntent);
				return true;
			} catch (Exception e) {
				// Release the wake lock if there is any, otherwise it will acquired forever.
				releaseWakeLock(postponerIntent);
				if (Log2.isLoggable(TAG, Log.WARN)) {
					Log2.warn(TAG, "postponeBroadcast(" + receiver + ", "
							+ (intent != null ? intent.toUri(0) : null) + ")", e);
				}
			}
		}
		// Also returned when postponing failed, so the broadcast is then handled without waiting.
		return false;
	}
	
	/**
	 * Is the given Intent wrapped with broadcast Intent that pendingly dispatched.
	 * 
	 * @param intent The Intent to check whether wrapped broadcast Intent pendingly dispatched.
	 * @return {@code true} if the given Intent contains postponed Intent, otherwise {@code false}.
	 */
	static boolean hasPostponedIntent(Intent intent) {
		return intent.hasExtra(EXTRA_INTENT);
	}
	
	/**
	 * Unwrap broadcast Intent previously wrapped.<br>
	 * 
	 * @param intent The event postponer Intent that the broadcast is wrapped in.
	 * @return The unwrapped broadcast Intent, or {@code null} if it contains none.
	 */
	static Intent unwrapIntent(Intent intent) {
		return intent.getParcelableExtra(EXTRA_INTENT);
	}
	
	/**
	 * Release the wake lock added to given wrapped intent.
	 * @param intent The Broadcast Intent to release wake lock for it.
	 */
	private static void releaseWakeLock(Intent intent) {
		try {
			// A missing stub or lock is skipped, and any failure is logged instead of thrown, so
			// this can run from catch blocks and from receivers.
			RuntimeRepository.Stub wakeLockId = intent.getParcelableExtra(EXTRA_WAKE_LOCK);
			if (wakeLockId != null) {
				TraceableWakeLock wakeLock = (TraceableWakeLock)RuntimeRepository.getInstance().remove2(wakeLockId);
				if (wakeLock != null) {
					wakeLock.release();
				}
			}
		} catch (Exception e) {
			Log2.warn(TAG, "releaseBroadcastWakeLock()", e);
		}
		
	}
	/**
	 * Will dispatch the broadcast, and release its wake lock if there is any.
	 */
	@Override
	protected void onHandleWork(Intent intent) {
		
		FrameworkManager framework = FrameworkManager.getInstance(this);
		// Blocks this worker until the framework is initialized; this wait is what delays the
		// broadcast.
		framework.awaitInitialization();
		
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Dispatching " + (intent != null ? intent.toUri(0) : null));
		}
		
		try {
			if (intent.hasExtra(EXTRA_COMP)) {
				// The postponer intent itself is sent, redirected to the original receiver, which
				// unwraps it.
				intent.setComponent((ComponentName)intent.getParcelableExtra(EXTRA_COMP));
				// If it contains wake lock, let the receiver release it after
				// finished handling the broadcast.
				if (intent.hasExtra(EXTRA_WAKE_LOCK)) {
					// The ordered broadcast ends in WakeLockReleaseReceiver, which runs after the
					// target receiver and releases the lock only then.
					sendOrderedBroadcast(intent, null, new WakeLockReleaseReceiver(), null, 0, null, null);
				} else {
					sendBroadcast(intent);
				}
			} else {
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			Log2.warn(TAG, "onHandleIntent()", e);
			// Release wake lock in case it is not released by receiver.
			if (intent != null) {
				// A failed send leaves no receiver to release the lock, so it is released here.
				releaseWakeLock(intent);
			}
		}
	}
	
	/**
	 * Receive ordered broadcast to release the wake lock in it.
	 *
	 */
	private static class WakeLockReleaseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receives the same intent, still carrying the wake lock extra.
			releaseWakeLock(intent);
		}
	}
	
}
