/*
 * Data holder for one tray notification: texts, id, priority, bit flags and intents.
 * NotificationTray stores copies made by copy(), which stamps a creation time and fills a missing
 * content text from the ticker.
 */
package com.zenrivio.notificationtray;

import android.app.PendingIntent;

public class TrayNotification implements Cloneable {

    /**
     * Package-private and set to System.nanoTime by copy, so it only orders copies made within one
     * process run.
     */
    long timestamp;

    public int flags;
    public CharSequence tickerText;
    public CharSequence contentText;
    public int messageId;
    public int priority;
    public NotificationContent contentView;
    public PendingIntent contentIntent;
    public PendingIntent deleteIntent;
    public boolean isExclusion = false;

    public TrayNotification() {
    }

    public TrayNotification copy() {
        TrayNotification copy = new TrayNotification();

        copy.messageId = messageId;
        copy.priority = priority;
        copy.flags = flags;
        copy.tickerText = tickerText;
        // A null contentText falls back to the ticker text, so the tray has body text whenever a
        // ticker exists.
        copy.contentText = contentText == null ? tickerText : contentText;
        copy.contentView = contentView;
        copy.contentIntent = contentIntent;
        copy.deleteIntent = deleteIntent;
        copy.isExclusion = isExclusion;
        copy.timestamp = System.nanoTime();

        return copy;
    }

    boolean hasFlag(int mask) {
        // True only if every bit in mask is set: flags 0x5 gives true for mask 0x4 and false for
        // mask 0x6.
        return (flags & mask) == mask;
    }

    @Override
    public Object clone() {
        return copy();
    }
    
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder(128);
    	return builder.append("Notification { mid = ").append(messageId).append(", mPriority = ").append(priority)
    		.append(", mFlags = ").append(Integer.toHexString(flags)).append(", isExclusion = ").append(isExclusion)
    		.append(", mTickerText = ").append(tickerText).append(" }").toString();
    }
}
