/*
 * Mutable record of a task's progress fraction, completed count, start time and state code,
 * written by QueryTask; the class offers setters only.
 */
package com.zenrivio.android.gti.query;

public class Progress {
    private float progress;
    private long completed;
    private long startTime;
    private int state;

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

}
