/*
 * Turns the current date and configured clock times into strings and epoch milliseconds, all in
 * local time. Day strings use yyyy-MM-dd and date-time strings use yyyy-MM-dd HH:mm, so the
 * configured start and end times must be HH:mm to parse. Parse failures are caught and show up as
 * a result of 0.
 */
package com.zenrivio.datamonetization.util;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.wsstorage.ConfigManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class DateCalculator {

    private Context context;
    private DateFormat minuteFormat;
    private DateFormat dayFormat;

    public DateCalculator(Context context) {
        this.context = context;
    }

    /**
     * Returns 0 when the joined day and time string does not parse.
     */
    public long parseDateTime(String day, String time) {
        long formattedTime = 0;
        try {
            Date date = getMinuteFormat().parse(day + " " + time);
            formattedTime = date.getTime();
        } catch (ParseException e) {
        }
        return formattedTime;
    }

    /**
     * Each call builds its own SimpleDateFormat instead of reusing the stored field's earlier
     * value.
     */
    public DateFormat getDayFormat() {
        dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dayFormat;
    }

    public DateFormat getMinuteFormat() {
        minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return minuteFormat;
    }

    public String getToday() {
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        return getDayFormat().format(date);
    }

    public String getTomorrow() {
        Calendar c = Calendar.getInstance();
        int noOfDays = 1;
        c.add(Calendar.DAY_OF_YEAR, noOfDays);
        Date date = c.getTime();
        return getDayFormat().format(date);
    }

    public String getYesterday() {
        Calendar c = Calendar.getInstance();
        int noOfDays = -1;
        c.add(Calendar.DATE, noOfDays);
        Date date = c.getTime();
        return getDayFormat().format(date);
    }

    /**
     * Picks a uniformly random moment in tomorrow's configured window, as start + r × (end −
     * start) with r in [0, 1). Example: a 01:00 to 05:00 window with r = 0.25 gives tomorrow at
     * 02:00. Returns 0 if either time fails to parse.
     */
    public long getRandomBatchTime() {
        long randomTime = 0l;

        try {
            long start = getMinuteFormat().parse(getTomorrow() + " " + getBatchStartTime()).getTime();
            long end = getMinuteFormat().parse(getTomorrow() + " " + getBatchEndTime()).getTime();

            double dRandom = new Random().nextDouble();
            randomTime = (long) (dRandom * (end - start)) + start;
            Date date = new Date(randomTime);
            Log2.debug("", ">> random date : " + getMinuteFormat().format(date));
        } catch (ParseException e) {
        }

        return randomTime;
    }

    public String getBatchStartTime() {
        ConfigManager configManager = ConfigManager.getInstance(context);
        return configManager.getStringConfig(ConfigManager.Configuration.DATAMONETIZATION_BATCH_TRIGGER_START_TIME);
    }

    public String getBatchEndTime() {
        ConfigManager configManager = ConfigManager.getInstance(context);
        return configManager.getStringConfig(ConfigManager.Configuration.DATAMONETIZATION_BATCH_TRIGGER_END_TIME);
    }
}
