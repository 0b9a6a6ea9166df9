/*
 * Retries a Runnable on the handler from BackoffStrategy with exponentially growing delays.
 * Attempt 1 waits initialInterval. Each later attempt multiplies the previous base delay by
 * multiplier, caps it at maxInterval and then adds jitter. Once the base class reports an attempt
 * as expired, nothing is posted. The last base delay is kept between calls, so schedule needs
 * attempts in order starting at 1.
 */
package com.zenrivio.utils;

import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

public final class BackoffRetryStrategy extends BackoffStrategy {
    private final long initialInterval;
    private final long maxInterval;
    private final double multiplier;
    /**
     * Base delay of the last scheduled attempt, without jitter; it is 0 until the first schedule
     * call.
     */
    private long previousDelay;

    protected BackoffRetryStrategy(long initialInterval, long maxInterval, double multiplier, long maxElapsed, long maxAttempts, long jitter) {
        super(maxElapsed, maxAttempts, jitter);
        this.initialInterval = initialInterval;
        this.maxInterval = maxInterval;
        this.multiplier = multiplier;
    }

    @Override
    public void cancel(Runnable r) {
        if(Log2.isLoggable("BackoffRetryStrategy", Log.DEBUG)) {
            Log2.debug("BackoffRetryStrategy", "cancel(" + r + "), this = " + this);
        }
        this.getHandler().removeCallbacks(r);
    }

    @Override
    public boolean schedule(Runnable r, long attempt) {
        if(Log2.isLoggable("BackoffRetryStrategy", Log.DEBUG)) {
            Log2.debug("BackoffRetryStrategy", "schedule(" + r + ", " + attempt + "), this = " + this);
        }
        long delay;
        if(this.isExpired(attempt)) {
            Log2.debug("BackoffRetryStrategy", "Expired!");
            return false;
        } else {
            delay = this.initialInterval;
            if(1L != attempt) {
                delay = (long)((double)this.previousDelay * this.multiplier);
                if(delay > this.maxInterval) {
                    delay = this.maxInterval;
                }
            }

            // Stored before the jitter is added, so jitter never compounds into later delays.
            this.previousDelay = delay;
            delay += this.getJitter();
            if(Log2.isLoggable("BackoffRetryStrategy", Log.DEBUG)) {
                Log2.debug("BackoffRetryStrategy", "Scheduled! delay = " + delay);
            }
            return this.getHandler().postDelayed(r, delay);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("BackoffRetryStrategy { mInitialInterval = ");
        sb.append(this.initialInterval);
        sb.append(", mMaxInterval = ");
        sb.append(this.maxInterval);
        sb.append(", mMultiplier = ");
        sb.append(this.multiplier);
        sb.append(", mPreviousDelay = ");
        sb.append(this.previousDelay);
        sb.append(" }");
        return sb.toString();
    }

    /**
     * maxInterval, multiplier and maxAttempts have no setters here, so built strategies keep
     * 86400000 ms, 1.66 and Long.MAX_VALUE for them.
     */
    public static class BackoffRetryStrategyBuilder {
        private long initialInterval = 1000L;
        private long maxInterval = 86400000L;
        private double multiplier = 1.66D;
        private long maxElapsed = 9223372036854775807L;
        private long maxAttempts = 9223372036854775807L;
        private long jitter = 0L;

        public BackoffRetryStrategyBuilder() {
        }

        public BackoffRetryStrategy.BackoffRetryStrategyBuilder setInitialInterval(long initialInterval) {
            this.initialInterval = initialInterval;
            return this;
        }

        public BackoffRetryStrategy build() {
            return new BackoffRetryStrategy(this.initialInterval, this.maxInterval, this.multiplier, this.maxElapsed, this.maxAttempts, this.jitter);
        }

        public BackoffRetryStrategy.BackoffRetryStrategyBuilder setJitter(long jitter) {
            this.jitter = jitter;
            return this;
        }

        public BackoffRetryStrategy.BackoffRetryStrategyBuilder setMaxElapsed(long maxElapsed) {
            this.maxElapsed = maxElapsed;
            return this;
        }
    }
}
