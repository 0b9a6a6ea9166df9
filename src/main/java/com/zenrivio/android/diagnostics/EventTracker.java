package com.zenrivio.android.diagnostics;

import android.content.Context;
import android.os.SystemClock;

/**
 * An event tracking facility that records episodes of control flow in a database
 * and dumps them to text files.
 * <p>
 * For each event, we record two points: start and end. At the start, we record the system
 * time, the elapsed time and the uptime. At the end, we record the elapsed time and the uptime.
 * <p>
 * The tracking can be controlled by {@link #setRecording(Context, boolean)}. When tracking
 * is turned off, call to {@link #recordStart(TrackedEvent)} and {@link #recordEnd(String)}
 * will simply return immediately, without recording anything.
 */
public final class EventTracker {
    /**
     * Volatile so every thread sees a set or cleared repository. Callers copy it into a local
     * first, so a concurrent disable cannot null it mid-call.
     */
    private static volatile EventRepository repository = null;

    public interface TrackedEvent {
        /**
         * A unique ID that will be used to identify a pair of start/end events.
         * @return never <code>null</code>
         */
        String getId();

        String getType();

        String getComponent();

        String getName();
    }

    /**
     * Turn on or off the recording.
     * @param context an application context, only needs to be active within the scope of this method
     * @param enable <code>true</code> to enable tracking; or <code>false</code> otherwise
     */
    public static synchronized void setRecording(Context context, boolean enable) {
        // Synchronized so two concurrent enables cannot each create a repository and start a
        // second writer thread. Enabling twice keeps the first.
        if (enable) {
            if (null == repository) {
                repository = new EventRepository(context);
            }
        } else if (null != repository) {
            repository.close();
            repository = null;
        }
    }

    /**
     * Start a tracked event.
     * <p>
     * All events must be recorded as a pair of calls to {@link #recordStart(TrackedEvent)}, and
     * {@link #recordEnd(String)}.
     * @param event an event indicator
     */
    public static void recordStart(TrackedEvent event) {
        EventRepository repo = repository;
        if (null != repo) {
            // Wall clock, time since boot including deep sleep, and time since boot excluding deep
            // sleep.
            long ct = System.currentTimeMillis();
            long et = SystemClock.elapsedRealtime();
            long pt = SystemClock.uptimeMillis();
            repo.startEvent(event, ct, et, pt);
        }
    }

    /**
     * Record the end of a tracked event.
     * @param id the {@link TrackedEvent} ID previously used
     */
    public static void recordEnd(String id) {
        // An ID with no open start, or one already ended, is ignored.
        EventRepository repo = repository;
        if (null != repo) {
            // No wall clock at the end; durations compare end and start values of the same clock.
            long et = SystemClock.elapsedRealtime();
            long pt = SystemClock.uptimeMillis();
            repo.endEvent(id, et, pt);
        }
    }

    /**
     * Returns whether or not event recording has started or not.
     * @return {@code true} if {@link #setRecording(Context, boolean)} has been called
     * with <code>true</code>; otherwise, return <code>false</code>.
     */
    public static boolean isRecording() {
        return null != repository;
    }

    /**
     * Flush all active events to persisted storage.
     */
    public static void flush() {
        EventRepository repo = repository;
        if (null != repo) {
            repo.flush();
        }
    }
}
