package com.zenrivio.batteryadvisor.newmode;

/**
 * What a rule does when the battery level changes.
 */
public interface Action {
    /** Whether the move of the battery level from oldLevel to newLevel fires the action. */
    boolean isTriggered(int oldLevel, int newLevel);
}
