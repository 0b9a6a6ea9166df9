package com.zenrivio.batteryadvisor.newmode;

/**
 * Fires when the battery level enters the range from the first to the second threshold
 * (percent, both included).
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
        return level >= firstThreshold && level <= secondThreshold;
    }

    @Override
    public boolean isTriggered(int oldLevel, int newLevel) {
        return inRange(newLevel) && (oldLevel < 0 || !inRange(oldLevel));
    }
}
