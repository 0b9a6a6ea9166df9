package com.zenrivio.data.sdk;

/**
 * The data monitor's date formatting: Android's DateFormat.format(pattern, date).
 */
public class DateFormatter extends android.text.format.DateFormat {
}
