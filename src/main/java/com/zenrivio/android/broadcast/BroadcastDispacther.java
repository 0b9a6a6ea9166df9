/*
 * Moves a received broadcast onto a JobIntentService. dispatch2 packs the port, the original
 * intent and the ordered flag into a work intent, can take a timed wake lock whose handle travels
 * in that intent, and enqueues it. onHandleWork waits for framework initialization and resends the
 * intent through BroadcastManagerDelegate with a ResultWaiter as the final receiver. It then
 * blocks until that receiver runs or 20 seconds pass, and releases the wake lock. The keys built
 * by concatenation in dispatch2 must equal the literal keys read in onHandleWork.
 */
package com.zenrivio.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableWakeLock;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.utils.RuntimeRepository;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BroadcastDispacther extends JobIntentService {

    public static void dispatch2(Context context,
            String port, Intent intent, boolean isOrderedBroadcast, boolean acquireWakeLock) {

        final String LOGTAG = "BroadcastDispacther";
        Intent serviceIntent = new Intent(context, BroadcastDispacther.class);

        try {
            serviceIntent.putExtra("mfe." + "broadcast" + ".port", port);
            serviceIntent.putExtra("mfe." + "broadcast" + ".intent", intent);
            serviceIntent.putExtra("mfe." + "broadcast" + ".ordered", isOrderedBroadcast);
            if (acquireWakeLock) {
                // Acquired before enqueueing, so the device stays awake until the job runs. The
                // intent carries only a repository handle, since a wake lock cannot be placed in
                // an intent.
                acquireWakeLock(context, serviceIntent);
            }
            
            // Every dispatch uses job id 101 for this service.
            enqueueWork(context, 
                    BroadcastDispacther.class, 101, serviceIntent);            
        } catch (Exception e) {
            // If enqueueing fails, no job will release the lock, so it is released here. Without a
            // wake lock extra, the call does nothing.
            releaseWakeLock(serviceIntent);

            if (Log2.isLoggable(LOGTAG, Log.WARN)) {
                Log2.warn(LOGTAG, "dispatch(" + port + ", "
                        + (intent != null ? intent.toUri(0) : null)
                        + ", " + isOrderedBroadcast + ")", e);
            }
        }
    }
    private static void acquireWakeLock(Context context, Intent intent) {
        TraceableWakeLock wakeLock = new TraceableWakeLock(
                context, PowerManager.PARTIAL_WAKE_LOCK, "framework", "BroadcastDispacther");
        // The lock is not reference counted, so the single release in releaseWakeLock frees it.
        // The 20-second timeout frees it if the job never runs, matching the 20-second wait in
        // onHandleWork.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquireTimed(20 * 1000L);
        intent.putExtra("mfe." + "broadcast" + ".wakelock",
                RuntimeRepository.getInstance().add2(wakeLock));
    }

    private static void releaseWakeLock(Intent intent) {
        try {
            RuntimeRepository.Stub id = intent.getParcelableExtra(
                    "mfe." + "broadcast" + ".wakelock");

            if (id != null) {
                // remove2 hands back the stored lock and takes it out of the repository.
                TraceableWakeLock wakeLock = (TraceableWakeLock) RuntimeRepository.getInstance().remove2(id);
                if(wakeLock != null) {
                    wakeLock.release();
                }
            }

        } catch (Exception e) {
            Log2.warn("BroadcastDispacther", "releaseBroadcastWakeLock()", e);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String LOGTAG = "BroadcastDispacther";
        // Blocks until the framework has started, so the broadcast manager lookup below can find
        // its implementation.
        FrameworkManager.getInstance(this).awaitInitialization();

        if (Log2.isLoggable(LOGTAG, Log.DEBUG)) {
            Log2.debug(LOGTAG, "Handling "
                    + (intent != null ? intent.toUri(0) : null));
        }

        try {
            String port = intent.getStringExtra("mfe.broadcast.port");
            Intent broadcastIntent = intent.getParcelableExtra("mfe.broadcast.intent");
            boolean ordered = intent.getBooleanExtra("mfe.broadcast.ordered", false);

            // A missing port or intent skips sending, but the wake lock is still released below.
            if (port != null && broadcastIntent != null) {
                ResultWaiter waiter = new ResultWaiter();

                new BroadcastManagerDelegate(this).sendBroadcast2(
                        port, broadcastIntent, ordered, waiter);

                // The waiter is released when the final receiver runs, which ends the wait early.
                // A timeout only logs.
                if (!waiter.awaitResult(20 * 1000) && Log2.isLoggable(LOGTAG, Log.WARN)) {
                    Log2.warn(LOGTAG, "Broadcast timeout [" + port
                            + ", " + broadcastIntent.toUri(0) + ", " + ordered + "]");
                }
            }
        } catch (Exception e) {
            Log2.warn(LOGTAG, "onHandleIntent()", e);
        }

        // Outside the try, so it runs even when sending throws.
        releaseWakeLock(intent);
    }

    /**
     * The semaphore starts with no permits, so awaitResult blocks until onReceive releases one. An
     * interruption is swallowed and reported as false, the same as a timeout.
     */
    private static class ResultWaiter extends BroadcastReceiver {
        private final Semaphore semaphore = new Semaphore(0);

        boolean awaitResult(long timeout) {
            boolean res = false;

            try {
                res = semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // ignore
            }

            return res;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            semaphore.release();
        }
    }
}
