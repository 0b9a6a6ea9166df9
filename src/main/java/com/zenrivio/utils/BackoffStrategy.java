package com.zenrivio.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Random;

/**
 * Schedules the attempts of a retried task on the main looper. A sequence expires after
 * maxAttempts attempts or once maxElapsed ms have passed since its first attempt.
 */
public abstract class BackoffStrategy {
    private final long maxElapsed;
    private final long maxAttempts;
    private final long jitter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private long firstAttemptTime;

    protected BackoffStrategy(long maxElapsed, long maxAttempts, long jitter) {
        this.maxElapsed = maxElapsed;
        this.maxAttempts = maxAttempts;
        this.jitter = jitter;
    }

    public abstract boolean schedule(Runnable r, long attempt);

    public abstract void cancel(Runnable r);

    protected Handler getHandler() {
        return handler;
    }

    protected boolean isExpired(long attempt) {
        long now = SystemClock.elapsedRealtime();
        if (attempt <= 1L) {
            firstAttemptTime = now;
        }
        return attempt > maxAttempts || now - firstAttemptTime > maxElapsed;
    }

    /** A random extra delay below the jitter, 0 when there is none. */
    protected long getJitter() {
        return jitter > 0L ? (long) (random.nextDouble() * jitter) : 0L;
    }
}
