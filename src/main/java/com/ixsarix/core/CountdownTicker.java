package com.ixsarix.core;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A countdown on its own thread (start()): every countDownInterval ms it tells the listener the whole
 * seconds left, and at the end the completion listener gets countdownId. cancel() stops it
 * without the completion call.
 */
public class CountdownTicker implements Runnable {

    public interface CountdownListener {
        void onCountdownTick(int secondsLeft);
    }

    public interface CountdownCompletionListener {
        void onCountdownComplete(int countdownId);
    }

    protected final long millisInFuture;
    protected final int countDownInterval;
    protected final int countdownId;
    protected final CountdownCompletionListener completionListener;
    protected final WeakReference<CountdownListener> listenerRef;
    protected final CountDownLatch stopLatch = new CountDownLatch(1);
    protected volatile boolean paused;

    public CountdownTicker(long millisInFuture, int countDownInterval, int countdownId,
            CountdownCompletionListener completionListener, CountdownListener countdownListener) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.countdownId = countdownId;
        this.completionListener = completionListener;
        this.listenerRef = new WeakReference<CountdownListener>(countdownListener);
    }

    /** Ticks every second. */
    public CountdownTicker(long millisInFuture, int countdownId,
            CountdownCompletionListener completionListener, CountdownListener countdownListener) {
        this(millisInFuture, 1000, countdownId, completionListener, countdownListener);
    }

    public void start() {
        new Thread(this, "Countdown").start();
    }

    public void cancel() {
        stopLatch.countDown();
    }

    @Override
    public void run() {
        long elapsed = 0;
        try {
            while (elapsed < millisInFuture) {
                if (stopLatch.await(countDownInterval, TimeUnit.MILLISECONDS)) {
                    return;
                }
                if (paused) {
                    continue;
                }
                elapsed += countDownInterval;
                CountdownListener ls = listenerRef.get();
                if (ls != null) {
                    ls.onCountdownTick((int) (Math.max(0, millisInFuture - elapsed) / 1000));
                }
            }
        } catch (InterruptedException e) {
            return;
        }
        if (completionListener != null) {
            completionListener.onCountdownComplete(countdownId);
        }
    }
}
