/*
 * Splits a minute count into hours and leftover minutes and drops a zero part: 125 gives "2h5m",
 * 120 gives "2h" and 45 gives "45m".
 */
package com.zenrivio.batteryadvisor.utils;

/**
 * Formats a time given in minutes as "XhXm", "Xh" or "Xm".
 */
public class HourMinuteFormatter {
	
	private static final int[] values = new int[4];

	public static String formatMinutes(int minutes) {
		StringBuffer buffer = new StringBuffer();
		int offset = minutes;
		int hour = minutes / 60;
		int min = offset % 60;
		// Below 60, negatives included, the raw count is printed with "m".
		if (minutes >= 60) {
			if (min > 0) {
				buffer.append(hour).append("h").append(min)
						.append("m").toString();
			} else {
				buffer.append(hour).append("h").toString();
			}
		} else {
			buffer.append(minutes).append("m");
		}
		return buffer.toString();
	}
}
