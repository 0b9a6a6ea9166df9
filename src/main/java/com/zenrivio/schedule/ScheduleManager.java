package com.zenrivio.schedule;

import java.text.DateFormat;
import java.util.Date;

/**
 * Scheduler Manager allows scheduling reminders with triggers.
 */
public interface ScheduleManager {

	/**
	 * Read-only copy of a task; its times are wall-clock milliseconds.
	 */
	public static class Schedule {
		public final String uri;
		public final ScheduleTrigger trigger;
		public final ScheduleReminder reminder;
		/**
		 * Wall-clock time at which the last completed firing began; for a new task, the time set()
		 * was called.
		 */
		public final long previousFireTime;
		/**
		 * Long.MAX_VALUE means no further firing and Long.MIN_VALUE means the reminder is still
		 * running; neither is shifted to wall-clock time.
		 */
		public final long nextTriggerTime;
		public final int fireCount;

		public Schedule(final String uri, final ScheduleTrigger trigger, final ScheduleReminder reminder,
				final long previousFireTime, final long nextTriggerTime, final int fireCount) {
			this.uri = uri;
			this.trigger = trigger;
			this.reminder = reminder;
			this.previousFireTime = previousFireTime;
			this.nextTriggerTime = nextTriggerTime;
			this.fireCount = fireCount;
		}

		@Override
		public String toString() {
			final DateFormat dateFormat = DateFormat.getInstance();

			final StringBuilder builder = new StringBuilder(128);
			builder.append("Schedule { uri = ").append(uri)
				.append(", trigger = ").append(trigger)
				.append(", reminder = ").append(reminder)
				.append(", previousFireTime = ");
			builder.append(dateFormat.format(new Date(previousFireTime)));
			builder.append(", nextTriggerTime = ");
			// The sentinels are checked first because they are not real dates.
			if (Long.MAX_VALUE == nextTriggerTime) {
				builder.append("[STOPPED]");
			} else if (Long.MIN_VALUE == nextTriggerTime) {
				builder.append("[RUNNING]");
			} else {
				builder.append(dateFormat.format(new Date(nextTriggerTime)));
			}
			builder.append(", fireCount = ").append(fireCount).append(" }");

			return builder.toString();
		}
	}

	/**
	 * <p>Set a timer to trigger an alarm and remind with the given reminder.</p>
	 * <p>User can set multiple trigger rules with the same <p>uri</p>, and only
	 * the last one will be used.</p>
	 *
	 * @param uri uri to represent an alert.
	 * @param trigger alarm specification.
	 * @param reminder reminding.
	 */
	public abstract void set2(String uri, ScheduleTrigger trigger, ScheduleReminder reminder);

	/**
	 * <p>Remove a timer.</p>
	 *
	 * @param uri uri to represent an alert.
	 */
	public abstract void delete(String uri);

	/**
	 * <p>Snapshot of the schedules with name of <p>uri</p>.</p>
	 *
	 * @param uri
	 * @return null if <p>uri</p> is not set, otherwise non-null.
	 */
	public abstract Schedule get3(String uri);

}
