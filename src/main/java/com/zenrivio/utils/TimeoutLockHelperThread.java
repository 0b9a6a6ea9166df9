/*
 * Runs a countdown on the calling thread, using the timing fields and listeners inherited from
 * CountdownTicker. Each wait on stopLatch that times out adds one interval to the elapsed time and
 * reports the seconds left. A wait that returns true stops the countdown without notifying
 * completion.
 */
package com.zenrivio.utils;

import com.zenrivio.android.diagnostics.Log2;
import com.ixsarix.core.CountdownTicker;

import java.util.concurrent.TimeUnit;

public class TimeoutLockHelperThread extends CountdownTicker {
    private long remainingMs = -1;
    private long elapsedMs = 0;

    public TimeoutLockHelperThread(long millisInFuture, int countDownInterval, int countdownId,
            CountdownCompletionListener completionListener,
            CountdownListener countdownListener) {
        super(millisInFuture, countDownInterval, countdownId, completionListener, countdownListener);
    }

    private static final String TAG = "TimeoutLockHelperThread";
    
    @Override
    public void run() {
        while (true) {
            try {
            	// elapsedMs is a field, so after an interrupt the outer loop resumes counting
            	// where it left off instead of starting over.
            	while(elapsedMs < millisInFuture) {
    	            if(!stopLatch.await(countDownInterval, TimeUnit.MILLISECONDS)) {
    	                /* timeout occurred, update the timer state */
    	                elapsedMs += countDownInterval;
    	
    	                CountdownListener ls = listenerRef.get();
    	                if (ls != null) {
    	                    // Integer division truncates. With 10000 ms total and a 1000 ms
    	                    // interval, the first tick reports 9, and the final tick reports 0.
    	                    ls.onCountdownTick((int)((millisInFuture-elapsedMs)/1000));
    	                }
    	            } else {
    	                return;
    	            }
            	}
            	completionListener.onCountdownComplete(countdownId);
            	return;
            } catch (InterruptedException e) {
            	Log2.error(TAG, "", e);
            }
        }
    }
}
