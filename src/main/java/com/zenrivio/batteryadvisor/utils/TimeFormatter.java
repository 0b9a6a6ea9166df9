/*
 * Breaks a millisecond duration into days, hours, minutes and seconds once, at construction or in
 * setTotalMillis, and stores the parts in fields that the other methods read. The format method
 * turns them into a localized hours-and-minutes string built from string resources. The toString
 * method gives a count, an optional decimal fraction and a unit word, based on the largest
 * non-zero unit. A new duration must go through setTotalMillis so the fields are cleared before
 * they are split again.
 */
package com.zenrivio.batteryadvisor.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.zenrivio.resources.ResourceIds.StringRes;

public class TimeFormatter {

	private long totalMillis;
	private long days;
	private long hours;
	private long minutes;
	private long seconds;
	private long count;
	private long fraction;

	private boolean abbreviated;
	private boolean signed;
	private int precision;
	private int decimals;

	public enum TimeUnit {
		DAY, HOUR, MINUTE, UNKNOWN
	};

	private TimeUnit unit;

	/**
	 * constructor
	 * @param duration
	 */
	public TimeFormatter(long duration) {
		// Defaults to one decimal digit of fraction.
		this(duration, 1, 6);
	}

	/**
	 * constructor
	 * @param duration
	 * @param decimals
	 * @param precision
	 */
	public TimeFormatter(long duration, int decimals, int precision) {
		this.totalMillis = duration;
		this.decimals = decimals;
		this.precision = precision;
		this.abbreviated = false;
		this.signed = false;

		splitDuration();
	}

	public static String getZeroMinutesString(Context context) {
		return context.getString(StringRes.time_minute, 0);
	}

	private void splitDuration() {

		long remaining = totalMillis;

		// days
		if (remaining >= DateUtils.DAY_IN_MILLIS) {
			days = remaining / DateUtils.DAY_IN_MILLIS;
			remaining -= days * DateUtils.DAY_IN_MILLIS;
		}

		// hours
		if (remaining >= DateUtils.HOUR_IN_MILLIS) {
			hours = remaining / DateUtils.HOUR_IN_MILLIS;
			remaining -= hours * DateUtils.HOUR_IN_MILLIS;
		}

		// minutes
		if (remaining >= DateUtils.MINUTE_IN_MILLIS) {
			minutes = remaining / DateUtils.MINUTE_IN_MILLIS;
			remaining -= minutes * DateUtils.MINUTE_IN_MILLIS;
		}

		// seconds
		if (remaining >= DateUtils.SECOND_IN_MILLIS) {
			seconds = remaining / DateUtils.SECOND_IN_MILLIS;
			remaining -= seconds * DateUtils.SECOND_IN_MILLIS;
		}
		// Picks the largest non-zero unit. For 5,400,000 ms (1 h 30 min), the unit is HOUR, count
		// is 1 and frac is 0.5.
		double frac = 0;
		if (this.days > 0) {
			this.unit = TimeUnit.DAY;
			this.count = days;
			frac = ((totalMillis - days * DateUtils.DAY_IN_MILLIS) * 1.0) / (24 * 60 * 60 * 1000);
		} else if (this.hours > 0) {
			this.unit = TimeUnit.HOUR;
			this.count = hours;
			frac = ((totalMillis - hours * DateUtils.HOUR_IN_MILLIS) * 1.0) / (60 * 60 * 1000);
		} else if (this.minutes > 0) {
			this.unit = TimeUnit.MINUTE;
			this.count = minutes;
			frac = ((totalMillis - minutes * DateUtils.MINUTE_IN_MILLIS) * 1.0) / (60 * 1000);
		} else {
			// Under a minute, or for a negative total, the unit is UNKNOWN and count holds the
			// milliseconds left after whole seconds were removed; for example, 45,500 ms gives
			// 500.
			this.unit = TimeUnit.UNKNOWN;
			this.count = remaining;
			frac = 0;
		}
		// The fraction is truncated to the given number of decimals and kept as an integer: 0.5
		// with one decimal becomes 5, so toString prints "1.5HOURS".
		double place = Math.pow(10, this.decimals);
		this.fraction = Double.valueOf(frac * place).intValue();
	}

	public long getDays() {
		return days;
	}

	/**
	 *
	 * @param context
	 * @param ignoreSec, if true, a remainder of seconds with no whole minute is displayed as 1 Minute.
	 * 			If false, the seconds are dropped.
	 * @return string
	 */
	public String format(Context context, boolean ignoreSec) {
		String h_str = null;
		String m_str = null;
		String str = "";
		// Days are folded into hours, so 1 day 2 h 5 min reads as 26 hours plus 5 minutes, joined
		// by the time_hour_minute resource.
		long hour = days * 24 + hours;
		if (hour > 1) {
			h_str = context.getString(StringRes.time_hours, hour);
		} else if (hour == 1) {
			h_str = context.getString(StringRes.time_hour, hour);
		}

		long min = minutes;
		if(ignoreSec && minutes == 0 && seconds > 0) {
			min = 1;
		}
		if (min > 1) {
			m_str = context.getString(StringRes.time_minutes, min);
		} else if (min == 1) {
			m_str = context.getString(StringRes.time_minute, min);
		}

		// When both parts are missing, for example a total under one minute with ignoreSec false,
		// the empty string is returned.
		if(h_str != null && m_str != null) {
			str = context.getString(StringRes.time_hour_minute, h_str, m_str);
		}else if(h_str == null){
			str = m_str!=null?m_str:str;
		}else{
			str = h_str;
		}
		return str;
	}

	public void setTotalMillis(long totalMillis) {
		// reset must come first because splitDuration assigns a part only when its threshold is
		// reached, so a shorter new total would otherwise keep the old days or hours.
		this.reset();
		this.totalMillis = totalMillis;
		splitDuration();
	}

	public long getHours() {
		return hours;
	}

	public long getMinutes() {
		return minutes;
	}

	public String getUnitSuffix() {
		String suffix = "";
		switch (this.unit) {
		case DAY:
			// The singular word, or its one-letter form when abbreviated, is used only for exactly
			// one whole unit, so 1.5 hours still reads HOURS.
			if (this.count == 1 && this.fraction == 0) {
				suffix = "DAY";
				if (this.abbreviated) {
					suffix = "D";
				}
			} else {
				suffix = "DAYS";
			}
			break;
		case HOUR:
			if (this.count == 1 && this.fraction == 0) {
				suffix = "HOUR";
				if (this.abbreviated) {
					suffix = "H";
				}
			} else {
				suffix = "HOURS";
			}
			break;
		case MINUTE:
			if (this.count == 1 && this.fraction == 0) {
				suffix = "MINUTE";
				if (this.abbreviated) {
					suffix = "M";
				}
			} else {
				suffix = "MINUTES";
			}
			break;
		// UNKNOWN gets no suffix, so toString then prints just the number.
		default:
			suffix = "";
		}

		return suffix;
	}

	public void reset() {
		this.totalMillis = 0;
		this.days = 0;
		this.hours = 0;
		this.minutes = 0;
		this.seconds = 0;
		this.count = 0;
		this.fraction = 0;
		this.unit = TimeUnit.UNKNOWN;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A zero total gets "-" here, because only values above zero take "+".
		if (this.signed) {
			if (this.totalMillis > 0) {
				sb.append("+");
			} else {
				sb.append("-");
			}
		}
		if (this.fraction == 0) {
			sb.append(this.count);
		} else {
			sb.append(this.count).append(".").append(this.fraction);
		}
		sb.append(this.getUnitSuffix());
		return sb.toString();
	}
}
