package com.zenrivio.batteryadvisor.newmode;

/**
 * Fires when the battery level enters the range above the first threshold and up to the second
 * (percent), so that ranges meeting at a threshold do not overlap.
 */
public class ThresholdAction implements Action {
    private int firstThreshold;
    private int secondThreshold;

    public ThresholdAction(int firstThreshold, int secondThreshold) {
        setThresholds(firstThreshold, secondThreshold);
    }

    public void setThresholds(int first, int second) {
        firstThreshold = first;
        secondThreshold = second;
    }

    public int getFirstThreshold() {
        return firstThreshold;
    }

    public int getSecondThreshold() {
        return secondThreshold;
    }

    private boolean inRange(int level) {
        return level > firstThreshold && level <= secondThreshold;
    }

    @Override
    public boolean isTriggered(int oldLevel, int newLevel) {
        return inRange(newLevel) && (oldLevel < 0 || !inRange(oldLevel));
    }
}
