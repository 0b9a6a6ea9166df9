/*
 * Runs the scheduled virus-definition update for the schedule id "mfe.schedule.vsm.osu". Settings2
 * change events rebuild the trigger through UpdateScheduler.createTrigger. When the schedule
 * fires, triggerScheduledUpdate checks boot time, an update in progress, a pre-trigger flag and
 * battery before starting a ScheduledUpdateTask on TaskExecutor. The task waits for network and
 * starts the McsUpdateMgr update, and its result goes to handleUpdateResult, which either
 * postpones for a retry or completes. After a final failure with no network, a persisted network
 * observer lets onNetworkAvailable run one more update when connectivity returns.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.SystemClock;

import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.android.alivelock.AliveLockManagerDelegate;
import com.zenrivio.android.attributes.Attributes2;
import com.zenrivio.android.attributes.AttributesManagerDelegate;
import com.zenrivio.android.battery.BatteryInfo;
import com.zenrivio.android.battery.BatteryManagerDelegate;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.utils.McsUpdateHelper;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.storage.PrefStorage;

import java.util.concurrent.atomic.AtomicBoolean;

final class ScheduleUpdateManager implements NetworkManager.NetworkObserver,
	Settings2.SettingsListener {
	private final Context context;
	private final boolean enableLoadBalance;
	private final boolean enableCheckNetwork;

	private final long checkNetworkTimeoutMs;
	private final int retryCount;
	private final long retryIntervalMs;

	ScheduleUpdateManager(Context context) {
		this.context = context.getApplicationContext();

		AttributesManagerDelegate delegate = new AttributesManagerDelegate(
				this.context);
		Attributes2 attributes = delegate
				.getAttributes("com.zenrivio.vsm/feature");
		// Each feature attribute falls back to its default when the attribute set is missing.
		// Timeouts are configured in seconds and stored as milliseconds: the defaults give 60000
		// ms to wait for network and 600000 ms between retries.
		enableLoadBalance = (null != attributes) ? attributes.getBoolean(
				"enableLoadBalance", true) : true;
		enableCheckNetwork = (null != attributes) ? attributes.getBoolean(
				"enableCheckNetwork", true) : true;
		checkNetworkTimeoutMs = ((null != attributes) ? attributes.getLong(
				"checkNetworkTimeout", 60L) : 60L) * 1000;
		retryCount = (null != attributes) ? attributes.getInt(
				"scheduleUpdateRetryCount", 3) : 3;
		retryIntervalMs = ((null != attributes) ? attributes.getLong(
				"scheduleUpdateRetryInterval", 10 * 60L) : 10 * 60L) * 1000;
	}

	/**
	 * Set before a task is queued and cleared in handleUpdateResult, so at most one update runs
	 * from this manager at a time.
	 */
	private AtomicBoolean updating = new AtomicBoolean(false);
	private boolean registered = false;
	private Object lock = new Object();

	private synchronized final void registerNetworkListener(boolean enabled) {
		NetworkManager nm = new NetworkManagerDelegate(context);
		if (enabled) {
			nm.registerObserver(NetworkManager.Constraint.Any, this);
		} else {
			nm.unregisterObserver(this);
		}

		Settings2 cfg = Settings2.getInstance(context);
		// The flag is persisted so that ensureScheduled can register the observer again when
		// listening restarts.
		cfg.setString("SETTINGS", "OsuOnConnected", String.valueOf(enabled));
	}

	private void handleUpdateResult(boolean succeeded, int attempt,
			ScheduleCallback callback) {
		updating.set(false);
		if (null != callback) {
			// A null callback means a network-triggered run that only clears updating. With
			// retryCount 3, attempt 2 postpones and attempt 3 completes.
			if (!succeeded && attempt < retryCount) {
				callback.postpone(retryIntervalMs);
			} else {
				callback.complete();
				// The observer is registered only when the update failed and no network is up;
				// otherwise it is removed.
				boolean toRetry = (!succeeded && !isNetworkAvailable(context));
				registerNetworkListener(toRetry);
			}
		}
	}

	private final boolean isNetworkAvailable(Context context) {
		return new NetworkManagerDelegate(context)
				.isActiveNetworkSatisfied(NetworkManager.Constraint.Any);
	}

	private final boolean waitForNetwork(Context context, long timeout) {
		NetworkManager nm = new NetworkManagerDelegate(context);

		boolean available = nm.isActiveNetworkSatisfied(NetworkManager.Constraint.Any);
		long exptime = SystemClock.elapsedRealtime() + timeout;

		// Polls once per second until the deadline, so a 60000 ms timeout allows about 60 checks.
		// An interrupt only ends the current sleep.
		while (SystemClock.elapsedRealtime() < exptime && !available) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			available = nm.isActiveNetworkSatisfied(NetworkManager.Constraint.Any);
		}

		return available;
	}

	private final boolean runMcsUpdate(final McsUpdateMgr.UpdateListener callback) {
		boolean started = false;
		if (enableCheckNetwork) {
			// A false result means no update started; a true result means onFinished will report
			// the outcome.
			if (!waitForNetwork(context, checkNetworkTimeoutMs)) {
				return false;
			}
		}

		Settings2 cfg = Settings2.getInstance(context);
		McsUpdateHelper.UpdateRecord uitem = new McsUpdateHelper.UpdateRecord("UpdateSchedule",
				2, cfg.getUpdateSource(), cfg.getUpdateMode(), null);

		VirusScanManager vsm = VirusScanManager.getInstance(context);
		McsUpdateMgr mm = (McsUpdateMgr) vsm.getManager("sdk:McsUpdateMgr");
		if (null != mm.startUpdate(uitem, callback)) {
			started = true;
		}
		return started;
	}

	/**
	 * Ten minutes in milliseconds; schedule triggers within this time after boot are postponed.
	 */
	private static final long PreTriggerMsg = 1000 * 60 * 10;

	private void setPreTriggered(boolean pretriggered) {
		synchronized (lock) {
			PrefStorage.setString(context, "schedule_update_pre_triggered",
					Boolean.toString(pretriggered));
		}
	}

	private void ensureScheduled() {
		ScheduleManagerDelegate sm = new ScheduleManagerDelegate(context);
		ScheduleManager.Schedule item = sm.get3("mfe.schedule.vsm.osu");
		// An existing schedule is left as is; settings changes replace it through scheduleTrigger.
		if (null == item) {
			scheduleTrigger();
		}

		Settings2 cfg = Settings2.getInstance(context);
		boolean enabled = cfg.getBoolean("SETTINGS", "OsuOnConnected", false);
		if (enabled) {
			registerNetworkListener(true);
		}
	}

	private final void scheduleTrigger() {
		Settings2 settings = Settings2.getInstance(context);
		Settings2.ScheduleConfig schedule = settings.getUpdateSchedule();
		ScheduleTrigger trigger = UpdateScheduler.createTrigger(schedule,
				enableLoadBalance);

		ScheduleManagerDelegate sm = new ScheduleManagerDelegate(context);
		// Uses the same id as ensureScheduled and onNetworkAvailable, so the new trigger takes
		// over from the earlier one.
		sm.set2("mfe.schedule.vsm.osu", trigger, new ScheduleUpdateReminder());
	}

	private boolean hasEnoughBattery() {
		boolean enough = false;
		BatteryManagerDelegate bm = new BatteryManagerDelegate(context);
		BatteryInfo bi = bm.getBatteryInfo2();
		// A missing reading or any plugged-in state counts as enough.
		if (null == bi || bi.plugged != 0) {
			enough = true;
		} else {
			// The percentage is truncated, so level 31 of scale 200 gives 15, which is not enough.
			int level = (int) (((float) bi.level / bi.scale) * 100);
			enough = (level > 15) ? true : false;
		}

		return enough;
	}

	private boolean isPreTriggered() {
		synchronized (lock) {
			return PrefStorage.getBoolean(context, "schedule_update_pre_triggered",
					false);
		}
	}

	void startListening() {
		synchronized (lock) {
			// Guarded by registered under lock, so repeated calls add the listener only once.
			if (!registered) {
				Settings2.getInstance(context).addListener(this);

				ensureScheduled();
				registered = true;
			}
		}
	}

	void triggerScheduledUpdate(int attempt, ScheduleCallback callback) {
		// SystemClock.elapsedRealtime counts from boot, so within ten minutes of boot the trigger
		// is retried ten minutes later.
		if (SystemClock.elapsedRealtime() <= PreTriggerMsg) {
			callback.postpone(PreTriggerMsg);
		} else if (updating.get()) {
			Log2.debug("ScheduleUpdateManager",
					"updating, now do nothing and schedule to next trigger time");
			callback.complete();
		} else if (isPreTriggered()) {
			Log2.debug(
					"ScheduleUpdateManager",
					"MCS update is pre-triggered already, now do nothing and schedule to next trigger time");
			// The flag is consumed, so only this one trigger is skipped.
			setPreTriggered(false);
			callback.complete();
		} else if (!hasEnoughBattery()) {
			Log2.debug("ScheduleUpdateManager",
					"Battery level <= 15%, now do nothing and schedule to next trigger time");
			callback.complete();
		} else {
			Log2.debug("ScheduleUpdateManager", "Trigger schedule update now");
			updating.set(true);
			ScheduledUpdateTask task = new ScheduledUpdateTask(attempt, callback);
			TaskExecutor.execute(task, 1);
		}
	}

	@Override
	public void onSettingChanged(String key, String newValue) {
		// OsuType is not in this list, so changing only the type does not rebuild the trigger.
		if ("OsuSwitch".equals(key) || "OsuInterval".equals(key)
				|| "OsuTriggerDate".equals(key)
				|| "OsuTriggerTime".equals(key)) {
			scheduleTrigger();
		}
	}

	void stopListening() {
		synchronized (lock) {
			if (registered) {
				Settings2.getInstance(context).removeListener(this);

				// Stopping still makes sure a schedule exists; it only stops following settings
				// changes.
				ensureScheduled();
				registered = false;
			}
		}
	}

	@Override
	public void onNetworkAvailable() {
		if (isNetworkAvailable(context)) {
			Settings2 settings = Settings2.getInstance(context);
			long lastCheckDate = settings.getLong("UPDATE", "LastCheckDate", 0L);

			ScheduleManagerDelegate sm = new ScheduleManagerDelegate(context);
			ScheduleManager.Schedule schedule = sm.get3("mfe.schedule.vsm.osu");

			// An update runs only if a schedule exists and is not paused (Long.MAX_VALUE), its
			// previous fire time is after LastCheckDate, and no update is running. The listener
			// is removed either way.
			boolean toTrigger = (null != schedule)
					&& (schedule.nextTriggerTime != Long.MAX_VALUE)
					&& (schedule.previousFireTime > lastCheckDate)
					&& !updating.get();
			if (toTrigger) {
				updating.set(true);
				ScheduledUpdateTask ut = new ScheduledUpdateTask();
				TaskExecutor.execute(ut, 1);
			}

			// Reached only when a network is actually up, so the observer is dropped whether or
			// not an update started.
			registerNetworkListener(false);
		}
	}

	@Override
	public void onNetworkLost() {
	}

	private final class ScheduledUpdateTask implements McsUpdateMgr.UpdateListener, Runnable {
		private AliveLock aliveLock;
		private final int attempt;
		private final ScheduleCallback callback;

		/**
		 * Used for network-triggered runs: attempt 0 and no callback, so handleUpdateResult makes
		 * no retry or completion call.
		 */
		public ScheduledUpdateTask() {
			this(0, null);
		}

		public ScheduledUpdateTask(int attempt, ScheduleCallback callback) {
			AliveLockManagerDelegate delegate = new AliveLockManagerDelegate(
					context);
			// The lock is taken on the calling thread before the task is queued and is held for at
			// most 300000 ms.
			aliveLock = delegate.acquire("ScheduleUpdateManager");
			aliveLock.acquireFor(context, 1, 1000 * 60 * 5);
			this.attempt = attempt;
			this.callback = callback;
		}

		private void finishUpdate(boolean succeeded) {
			handleUpdateResult(succeeded, attempt, callback);
			// Synchronized and nulled after release, so a second finishUpdate does not release
			// twice.
			synchronized (this) {
				if (null != aliveLock) {
					aliveLock.release(context);
					aliveLock = null;
				}
			}
		}

		@Override
		public void onProfileLoaded(UpdateProfile profile) {
		}

		@Override
		public void onStarted(McsUpdateMgr.UpdateTask currentTask) {
		}

		@Override
		public void onProgress(McsUpdateMgr.UpdateTask currentTask) {
		}

		@Override
		public void onFinished(McsUpdateMgr.UpdateTask currentTask) {
			McsUpdateMgr.Status status = currentTask.getStatus();
			// A canceled update counts as success, so it is not retried.
			boolean succeeded = (McsUpdateMgr.Status.Succeeded == status || McsUpdateMgr.Status.Canceled == status);

			finishUpdate(succeeded);
		}

		@Override
		public void run() {
			boolean succeeded = runMcsUpdate(this);
			// When the update did start, finishUpdate runs later from onFinished instead.
			if (!succeeded) {
				finishUpdate(false);
			}
		}

	};
}
