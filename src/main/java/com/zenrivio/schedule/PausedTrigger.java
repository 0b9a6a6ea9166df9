package com.zenrivio.schedule;

import android.content.Context;

/**
 * A trigger that never fires: the schedule stays registered but paused.
 */
public class PausedTrigger implements ScheduleTrigger {
    private static final long serialVersionUID = 1L;

    @Override
    public long computeNextFireTime(Context context, long now, long previousFireTime) {
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "PausedTrigger";
    }
}
