/*
 * A unit of cleaning work, run by calling its single execute method.
 */
package com.zenrivio.cleaner.storage;

public interface CleanTask {
    void execute();
}
