package com.zenrivio.android.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.LeakTracer;
import com.zenrivio.android.diagnostics.Log2;

/**
 * Abstract class for any broadcast receiver that works with framework.<br>
 * The Broadcast Intents are postponed until framework is initialized.
 * 
 *
 */
public abstract class PostponableReceiver extends BroadcastReceiver {

	private static final String TAG = "PostponalbeReceiver";
	
	/**
	 * Create the subclass instance.
	 */
	public PostponableReceiver() {
    	LeakTracer.track(this, TAG);
    }
		
    /**
     * Override to indicate whether system should keep awake, subclass should
     * override this method to return {@code true} if you want to keep awake,
     * otherwise just return {@code false}.
     * 
     * @param intent The Intent to check if should keep awake.
     */
    protected boolean keepAwake(Intent intent) {
    	// By default, no wake lock is held while a broadcast waits.
    	return false;
    }
	
    /**
     * Wrap the Broadcast Intent with the component name of the receiver if
     * the framework is pending initialization, and let the {@link EventPostponer}
     * dispatch this Intent to the receiver later.<br>
     * This method will handle postponed Broadcast Intent by unwrapping it before
     * calling {@link #handleBroadcast(Context, Intent)}.
     */
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Postpone Broadcast Intent if framework is pending initialization
		if (!EventPostponer.postponeBroadcast(context, this, intent, keepAwake(intent))) {
			// Unwrap postponed broadcast that postponed previously
			try {
				// Reached when the framework is initialized or postponing failed. A redelivered
				// intent carries the original broadcast, which is unwrapped so the subclass sees
				// it. Any wake lock is released only after this receiver returns.
				if (EventPostponer.hasPostponedIntent(intent)) {
					intent = EventPostponer.unwrapIntent(intent);
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "Received postponed intent: " + intent.toUri(0));
					}
				}
			} catch (Exception e) {
				// If unwrapping fails, the wrapper intent is passed on as is.
				Log2.warn(TAG, "onReceive()", e);
			}
			// Handle the Broadcast Intent by sub-class
			handleBroadcast(context, intent);
		}
	}
		
	/**
	 * Subclass should override this method to handle the Broadcast Intent.
	 * 
	 * @param appContext The Application Context.
	 * @param intent The Broadcast Intent to handle.
	 */
	protected abstract void handleBroadcast(Context appContext, Intent intent);
}
