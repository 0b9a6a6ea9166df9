package com.ixsarix.core;

/** A CountdownTicker counted in whole seconds between ticks, that can be paused and resumed. */
public class CountdownTimer extends CountdownTicker {

    public CountdownTimer(long millisInFuture, int countdownId, int secondsInterval,
            CountdownCompletionListener completionListener, CountdownListener countdownListener) {
        super(millisInFuture, secondsInterval * 1000, countdownId, completionListener, countdownListener);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
