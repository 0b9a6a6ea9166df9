package com.zenrivio.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** A retryable task runs the action it was given. */
public class RetryableTaskTest {
    @Test
    public void startRunsTheGivenActionAndReportsItsSuccess() {
        final List<Boolean> executed = new ArrayList<Boolean>();
        final List<Long> retries = new ArrayList<Long>();
        RetryableTask task = new RetryableTask(Runnable::run, new RetryableTask.RetryScheduler() {
            public boolean scheduleTask(Runnable runnable, long attempt) {
                retries.add(attempt);
                return false;
            }

            public void removeTask(Runnable runnable) {
            }
        }, () -> true) {
            @Override
            protected void onExecuted(boolean flag) {
                executed.add(flag);
            }
        };

        task.start();

        assertEquals("[true]", executed.toString());
        assertEquals("[]", retries.toString());
    }
}
