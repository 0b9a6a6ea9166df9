/*
 * Limits how many days of stored events are kept, and hands out the oldest day's events for
 * sending. Age is counted in whole days from today's local midnight back to the oldest row's
 * timestamp. That age is compared with a configured maximum, and everything up to the cut-off is
 * deleted. The EventDatabase is created and initialized on first use, then reused for the life of
 * this instance.
 */
package com.zenrivio.datamonetization.storage;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RetentionManager {

    private final String logTag = RetentionManager.class.getSimpleName();
    /**
     * One day in milliseconds. Day arithmetic ignores daylight-saving shifts.
     */
    private long dayMillis = 86400000L;
    private EventDatabase eventDatabase;

    public RetentionManager() {
    }

    private EventDatabase getEventDatabase(Context context) {
        if (eventDatabase == null) {
            eventDatabase = new EventDatabase(context);
            eventDatabase.initHelper();
        }
        return eventDatabase;
    }

    private Integer getMaxDaysToSend(Context context) {
        return ConfigManager.getInstance(context).getIntegerConfig(ConfigManager.Configuration.DATAMONETIZATION_MAX_DAYS_TO_SEND_DATA);
    }

    /**
     * Returns whole days between today's midnight and the timestamp, truncated toward zero.
     * Example: 3.5 days before midnight gives 3, and a time later today gives a negative fraction
     * that truncates to 0.
     */
    public int daysSince(long timeStamp) {
        return (int) ((startOfDayMillis() - timeStamp) / dayMillis);
    }

    public long startOfDayMillis() {
        Calendar mCal = Calendar.getInstance();
        mCal.set(Calendar.HOUR_OF_DAY, 0);
        mCal.set(Calendar.MINUTE, 0);
        mCal.set(Calendar.SECOND, 0);
        mCal.set(Calendar.MILLISECOND, 0);
        return mCal.getTimeInMillis();
    }

    /**
     * Returns only the blobs at the oldest timestamp. It returns nothing when the table is empty
     * or when that timestamp equals today's midnight, so the current day is held back.
     */
    public ArrayList<byte[]> collectPendingEvents(Context context) {

        ArrayList<byte[]> encryptedList = new ArrayList<>();
        EventDatabase eventDatabase = getEventDatabase(context);

        long firstRowTimestamp = eventDatabase.getOldestTimestamp();

        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, " first row  timestamp  " + firstRowTimestamp);
        }

        if (firstRowTimestamp != 0 && startOfDayMillis() != firstRowTimestamp) {

            ArrayList<byte[]> encrypted = eventDatabase.loadEvents(firstRowTimestamp);
            encryptedList.addAll(encrypted);

            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, "  one day size   " + encryptedList.size());
            }

        }
        return encryptedList;
    }

    /**
     * Deletes every row at or before the oldest timestamp, which is the same group that
     * collectPendingEvents returns.
     */
    public boolean deleteFirstDay(Context context) {

        EventDatabase eventDatabase = getEventDatabase(context);

        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, " deleting timestamp  " + new Date(eventDatabase.getOldestTimestamp()));
        }

        return eventDatabase.deleteBefore(eventDatabase.getOldestTimestamp());
    }

    public void pruneOldData(Context context) {
        EventDatabase eventDatabase = getEventDatabase(context);
        long firstDay = eventDatabase.getOldestTimestamp();
        int daysBetween = daysSince(firstDay);
        int maxDays = getMaxDaysToSend(context);

        // Example: with the oldest row 10 days before midnight and a maximum of 7, toDelete is 3,
        // and rows up to the oldest time plus 3 days are removed.
        if (daysBetween > maxDays) {
            int toDelete = daysBetween - maxDays;

            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, " deleted data before  : " + new Date(firstDay + (toDelete * dayMillis)) + " this date");
            }

            eventDatabase.deleteBefore(firstDay + (toDelete * dayMillis));

        }
    }
}
