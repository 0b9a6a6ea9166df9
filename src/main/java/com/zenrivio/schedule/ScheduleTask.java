/*
 * Holds the mutable state of one schedule: its trigger, reminder, counters and next fire time in
 * elapsedRealtime milliseconds. Long.MAX_VALUE means stopped and Long.MIN_VALUE means executing.
 * ScheduleStore persists every field except the executing flag.
 */
package com.zenrivio.schedule;

import android.content.Context;
import android.os.SystemClock;

import java.text.DateFormat;
import java.util.Date;

final class ScheduleTask {

	public final String uri;
	public ScheduleTrigger trigger;
	public ScheduleReminder reminder;

	/**
	 * Set by collectDueTasks and cleared by markFired or postponeFire.
	 */
	public boolean executing;
	public long previousFireTime;
	public long nextFireTime;
	public int fireCount;
	public int postponedCount;

	public ScheduleTask(final String uri, final ScheduleTrigger trigger, final ScheduleReminder reminder,
			final long previousFireTime, final long nextFireTime, final int fireCount, final int postponedCount) {
		this.uri = uri;
		this.trigger = trigger;
		this.reminder = reminder;

		this.previousFireTime = previousFireTime;
		this.nextFireTime = nextFireTime;
		this.fireCount = fireCount;
		this.postponedCount = postponedCount;
	}

	/**
	 * Converts back to wall-clock time by adding timeBase and leaves both markers unchanged.
	 * Example: 65000 with a base of 1000000 gives 1065000.
	 */
	public ScheduleManager.Schedule snapshot(final long timeBase) {
		long displayedNextFireTime = nextFireTime;
		if (Long.MAX_VALUE != displayedNextFireTime && Long.MIN_VALUE != displayedNextFireTime) {
			displayedNextFireTime += timeBase;
		}
		return new ScheduleManager.Schedule(uri, trigger, reminder, previousFireTime, displayedNextFireTime, fireCount);
	}

	public void remind(final Context context, final ScheduleCallback callback) {
		reminder.remind(context, postponedCount, callback);
	}

	/**
	 * Gets the trigger's wall-clock time after nextAlarmTime and subtracts timeBase; a time before
	 * boot becomes 0, which is due at once. Example: with a base of 1000000, a trigger result of
	 * 1065000 gives 65000, and 999000 gives 0. Returns whether the value changed, so callers can
	 * skip writing to the store.
	 */
	public boolean computeNextFireTime(final Context context, long nextAlarmTime, long timeBase) {
		long oldNextFireTime = nextFireTime;

		if (executing) {
			nextFireTime = Long.MIN_VALUE;
		} else {
			nextFireTime = trigger.computeNextFireTime(context, nextAlarmTime, previousFireTime);
			if (Long.MAX_VALUE != nextFireTime) {
				nextFireTime = nextFireTime < timeBase ? 0 : (nextFireTime - timeBase);
			}
			// Recomputing from the trigger ends any postponement.
			postponedCount = 0;
		}

		return oldNextFireTime != nextFireTime;
	}

	public void markFired(final Context context, long nextAlarmTime, final long timeBase, final long previousFireTime) {
		executing = false;
		this.previousFireTime = previousFireTime;
		++fireCount;
		postponedCount = 0;
		computeNextFireTime(context, nextAlarmTime, timeBase);
	}

	public void postponeFire(final Context context, long nextAlarmTime, final long timeBase, final long delay) {
		executing = false;
		// nextAlarmTime is wall-clock, so subtracting timeBase gives elapsedRealtime plus delay. A
		// time that a rebase or set2 replaced with the executing marker is recomputed from the
		// trigger instead.
		if (Long.MIN_VALUE != nextFireTime) {
			nextFireTime = nextAlarmTime + delay - timeBase;
			++postponedCount;
		} else {
			computeNextFireTime(context, nextAlarmTime, timeBase);
		}
	}

	@Override
	public String toString() {
		final DateFormat dateFormat = DateFormat.getInstance();

		final StringBuilder builder = new StringBuilder(256);
		builder.append("ScheduleTask { uri = ").append(uri)
			.append(", trigger = ").append(trigger)
			.append(", reminder = ").append(reminder)
			.append(", previousFireTime = ");
		builder.append(dateFormat.format(new Date(previousFireTime)));
		builder.append(", nextTriggerTime = ");
		if (Long.MAX_VALUE == nextFireTime) {
			builder.append("[STOPPED]");
		} else if (Long.MIN_VALUE == nextFireTime) {
			builder.append("[RUNNING]");
		} else {
			// Shows the milliseconds remaining, clamped at zero for overdue tasks.
			long delta = nextFireTime - SystemClock.elapsedRealtime();
			builder.append('[').append((delta <= 0) ? 0 : delta).append(']');
		}
		builder.append(", fireCount = ").append(fireCount)
			.append(", postponedCount = ").append(postponedCount)
			.append(", executing = ").append(executing)
			.append(" }");

		return builder.toString();
	}

}
