/*
 * Keeps named schedules in memory and in a database, and fires their reminders from a wakeup
 * alarm. Task times are held in elapsedRealtime milliseconds: timeBase, the wall-clock boot time,
 * is subtracted from the trigger's wall-clock result, so one ELAPSED_REALTIME_WAKEUP alarm at the
 * earliest pending time covers every task. The alarm broadcast reaches onAlarm, which queues a
 * CheckScheduleTask on a one-thread pool. That task rebases times, collects due tasks, rearms the
 * alarm and calls reminders outside the lock. Reminder callbacks enter finishTask, which computes
 * the next time and may queue another check.
 */
package com.zenrivio.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.android.alivelock.AliveLockManagerDelegate;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.framework.BaseFrameworkItem;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.utils.AlarmUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

public class ScheduleManagerImpl extends BaseFrameworkItem implements ScheduleManager {

    /**
     * Runs fireDueTasks under an alive lock. The lock is first acquired at construction, so it is
     * also held while the task waits in the queue.
     */
    private final class CheckScheduleTask extends TraceableRunnable {

        private final Context appContext;
        private final AliveLock aliveLock;

        public CheckScheduleTask(final Context context) {
            super("ScheduleManagerImpl", "CheckSchedule");

            appContext = context.getApplicationContext();
            aliveLock = new AliveLockManagerDelegate(context).acquire("ScheduleManagerImpl");
            aliveLock.acquireFor(context, 1, 10000);
        }

        @Override
        public void run() {
            // Released after fireDueTasks even when that throws, because every Exception is caught
            // and logged.
            aliveLock.acquireFor(appContext, 1, 10000);

            try {
                fireDueTasks();
            } catch (Exception e) {
                Log2.warn("ScheduleManagerImpl", "FirerTask.run()", e);
            }

            aliveLock.release(appContext);
        }

    }

    /**
     * Sorts due tasks earliest first by comparing values rather than subtracting them, which could
     * overflow for far-apart longs.
     */
    private static final class ScheduleTimeComparator implements Comparator {

        public int compareFireTime(final ScheduleTask lhs, final ScheduleTask rhs) {
            return lhs.nextFireTime < rhs.nextFireTime ? -1 : (lhs.nextFireTime == rhs.nextFireTime ? 0 : 1);
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareFireTime((ScheduleTask)object1, (ScheduleTask)object2);
        }

    }

    /**
     * Schedules keyed by uri, guarded by this object's monitor.
     */
    private final Map<String, ScheduleTask> tasks = new HashMap<String, ScheduleTask>();
    private final ThreadPoolExecutor executor;
    /**
     * Touched only by fireDueTasks on the single executor thread, so it needs no lock.
     */
    private final List<ScheduleTask> firingTasks;
    private final ScheduleStore store;
    private final PendingIntent alarmIntent;

    /**
     * Wall-clock boot time, equal to currentTimeMillis minus elapsedRealtime; it converts between
     * the two clocks and is persisted in ScheduleSettings.
     */
    private long timeBase;
    private int timezoneOffset;
    /**
     * Elapsed-realtime time the alarm is armed for, or Long.MAX_VALUE when no alarm is armed.
     */
    private long nextAlarmTime = Long.MAX_VALUE;

    public ScheduleManagerImpl(final Context context) {
        super(context);

        executor = TaskExecutor.createThreadPool(1, "ScheduleManagerImpl");
        firingTasks = new ArrayList<ScheduleTask>();
        store = new ScheduleStore(getContext());
        // The same PendingIntent is used every time, so each setAlarm replaces the previous alarm
        // and cancel removes it.
        alarmIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(getContext(), ScheduleEventReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Marks each idle task whose time has come as executing and adds it to the list, then returns
     * the smallest time among the rest, or Long.MAX_VALUE. Example: with now at 10000 and tasks at
     * 8000, 12000 and 15000, it adds the first task and returns 12000. Executing tasks are
     * excluded from the result, so finishTask must rearm for them.
     */
    private final long collectDueTasks(final long now, final Collection<ScheduleTask> firingTasks) {
        long nextAlarmTime = Long.MAX_VALUE;

        for (ScheduleTask task : tasks.values()) {
            if (!task.executing) {
                if (now >= task.nextFireTime) {
                    task.executing = true;
                    firingTasks.add(task);
                } else if (nextAlarmTime > task.nextFireTime) {
                    nextAlarmTime = task.nextFireTime;
                }
            }
        }

        return nextAlarmTime;
    }

    /**
     * A check that is already running is no longer in the queue, so one more may wait behind it.
     * That queued check will see any change made in the meantime, so further requests are dropped.
     */
    private void scheduleCheck() {
        if (executor.getQueue().isEmpty()) {
            // create a new task only if no tasks are in the queue
            executor.submit(new CheckScheduleTask(getContext()));
        }
    }

    /**
     * Arms the alarm on the elapsed-realtime clock, the same clock task times use, or cancels it
     * when nothing is pending.
     */
    private final void setAlarm(final long nextAlarmTime) {
        this.nextAlarmTime = nextAlarmTime;

        AlarmManager manager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
        if (Long.MAX_VALUE != this.nextAlarmTime) {
            AlarmUtils.setAlarm(manager, AlarmManager.ELAPSED_REALTIME_WAKEUP, this.nextAlarmTime, alarmIntent);
            if (Log2.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
                Log2.debug("ScheduleManagerImpl", "set alarm to [" + (nextAlarmTime - SystemClock.elapsedRealtime())
                        + "] milliseonds later.");
            }
        } else {
            manager.cancel(alarmIntent);
            Log2.debug("ScheduleManagerImpl", "Stopped alarm.");
        }
    }

    /**
     * Saves zeros before recomputing, so if the process dies partway through, reload sees a zero
     * boot time and adopts the current one. The real values are saved only after every task has
     * been updated.
     */
    private final void rebaseTasks(long now, long timeBase, int timezoneOffset) {
        this.timeBase = timeBase;
        this.timezoneOffset = timezoneOffset;

        // mark not updated base/offset
        ScheduleSettings.saveTimeBase(getContext(), 0, 0);

        for (ScheduleTask task : tasks.values()) {
            // Here now is wall-clock time. Only tasks whose time changed are written back, and
            // executing tasks get Long.MIN_VALUE.
            if (task.computeNextFireTime(getContext(), now, timeBase)) {
                store.updateTime(task);
                if (Log2.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
                    Log2.debug("ScheduleManagerImpl", "update: " + task);
                }
            }
        }

        // mark updated base/offset
        ScheduleSettings.saveTimeBase(getContext(), this.timeBase, this.timezoneOffset);
    }

    /**
     * Both callback paths end in finishTask with the batch start time. A reminder that never calls
     * back leaves its task executing, so every later check skips it.
     */
    private final void fireTask(final ScheduleTask task, final long now) {
        if (Log2.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
            Log2.debug("ScheduleManagerImpl", "fire: " + task);
        }

        task.remind(getContext(), new ScheduleCallback() {

            @Override
            public void complete() {
                finishTask(task, now, null);
            }

            @Override
            public void postpone(long delay) {
                finishTask(task, now, Long.valueOf(delay));
            }

        });
    }

    /**
     * Ignored if the task was deleted or is not executing. Otherwise the current wall time is
     * rebuilt from elapsedRealtime plus the stored base, so it matches how nextFireTime is
     * converted.
     */
    private final synchronized void finishTask(final ScheduleTask task, final long now, final Long delayTime) {
        if (task.executing && tasks.containsValue(task)) {
            final long timeBase = this.timeBase;
            long elapsedTime = SystemClock.elapsedRealtime() + timeBase;
            if (null == delayTime) {
                task.markFired(getContext(), elapsedTime, timeBase, now);
            } else {
                task.postponeFire(getContext(), elapsedTime, timeBase, delayTime.longValue());
            }
            store.updateTime(task);

            // Executing tasks were left out of the armed alarm, so a next time earlier than that
            // alarm needs a check to rearm it.
            if (task.nextFireTime < nextAlarmTime) {
                scheduleCheck();
            }

            if (Log2.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
                Log2.debug("ScheduleManagerImpl", "finish: " + task);
            }
        } else if (Log2.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
            Log2.debug("ScheduleManagerImpl", "invalid: " + task);
        }
    }

    private final void fireDueTasks() {
        FrameworkManager.getInstance(getContext()).awaitInitialization();

        final long now = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long timeBase = now - elapsedRealtime;
        int timezoneOffset = TimeZone.getDefault().getOffset(now);
        synchronized (this) {
            // A drift of more than one second means the wall clock was changed or the device
            // rebooted; smaller gaps come from reading the two clocks at slightly different
            // instants.
            if (Math.abs(timeBase - this.timeBase) > 1000 || timezoneOffset != this.timezoneOffset) {
                rebaseTasks(now, timeBase, timezoneOffset);
            }

            final long nextAlarmTime = collectDueTasks(elapsedRealtime, firingTasks);
            setAlarm(nextAlarmTime);
        }

        Collections.sort(firingTasks, new ScheduleTimeComparator());

        // Reminders run outside the lock, so other threads can call set2, delete or get3 while a
        // reminder is working.
        for (ScheduleTask task : firingTasks) {
            try {
                fireTask(task, now);
            } catch (RuntimeException e) {
                // One failing reminder does not stop the rest, but its task stays executing.
                Log2.warn("ScheduleManagerImpl", "fireTask()", e);
            }
        }

        firingTasks.clear();
    }

    @Override
    public synchronized void start() {
        tasks.clear();
        store.clear();
    }

    /**
     * Called by ScheduleEventReceiver when the alarm goes off; the actual work runs later on the
     * executor.
     */
    public synchronized void onAlarm(final Intent intent) {
        checkInitialized(true);

        scheduleCheck();
    }

    @Override
    public synchronized void delete(String uri) {
        checkInitialized(true);

        // An unknown uri is a no-op. Once the task is removed, any pending finishTask for it is
        // ignored.
        if (null != tasks.remove(uri)) {
            store.delete(uri);
            if (Log2.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
                Log2.debug("ScheduleManagerImpl", "delete: " + uri);
            }
        }
    }

    @Override
    public synchronized void set2(final String uri, final ScheduleTrigger trigger, final ScheduleReminder reminder) {
        checkInitialized(true);

        long now = SystemClock.elapsedRealtime() + timeBase;

        ScheduleTask task = tasks.get(uri);
        if (null == task) {
            // A new task records now as its previous fire time and starts with zero counts.
            task = new ScheduleTask(uri, trigger, reminder, now, 0, 0, 0);
            tasks.put(uri, task);
        } else {
            // An existing task keeps its counters, previous time and executing flag. If it is
            // executing, its time becomes Long.MIN_VALUE and finishTask recomputes it with the new
            // trigger.
            task.trigger = trigger;
            task.reminder = reminder;
        }

        task.computeNextFireTime(getContext(), now, timeBase);
        store.save(task);

        if (task.nextFireTime < nextAlarmTime) {
            scheduleCheck();
        }

        if (Log2.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
            Log2.debug("ScheduleManagerImpl", "set: " + task);
        }
    }

    @Override
    public synchronized Schedule get3(String name) {
        checkInitialized(true);

        ScheduleTask task = tasks.get(name);
        return null != task ? task.snapshot(timeBase) : null;
    }

    @Override
    public synchronized void reload() {
        timeBase = ScheduleSettings.getBootTime(getContext());
        timezoneOffset = ScheduleSettings.getTimezoneOffset(getContext());
        long now = System.currentTimeMillis();
        long originTime = now - SystemClock.elapsedRealtime();

        // check first time boot
        if (0 == timeBase) {
            timeBase = originTime;
            timezoneOffset = TimeZone.getDefault().getOffset(now);
            ScheduleSettings.saveTimeBase(getContext(), timeBase, timezoneOffset);
        }

        store.load(tasks);
        if (Log2.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
            Log2.debug("ScheduleManagerImpl", "Loaded: " + tasks);
        }

        for (ScheduleTask task : tasks.values()) {
            // Long.MIN_VALUE was stored while a task was executing. Loaded tasks start as not
            // executing, so recomputing gives them a real time instead of firing them at once.
            if (Long.MIN_VALUE == task.nextFireTime) {
                task.computeNextFireTime(getContext(), now, timeBase);
                store.updateTime(task);
                if (Log2.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
                    Log2.debug("ScheduleManagerImpl", "update (during initialization): " + task);
                }
            }
        }

        scheduleCheck();

        super.reload();
    }

    @Override
    public String getName2() {
        return "mfe.schedule";
    }

}
