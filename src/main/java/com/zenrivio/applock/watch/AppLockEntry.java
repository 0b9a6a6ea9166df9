package com.zenrivio.applock.watch;

/**
 * An app that the app lock watches: how long it stays unlocked once opened (lockDelay, ms) and
 * when it locks again (relockTime, elapsed-realtime ms).
 */
public class AppLockEntry {
    public final String packageName;
    public long lockDelay;
    public long relockTime;

    public AppLockEntry(String packageName) {
        this.packageName = packageName;
    }
}
