/*
 * Decides what happens each time the on-device scheduled scan fires, and runs catch-up scans
 * later. onScheduleTriggered picks a postpone time: a negative value ends the trigger without
 * scanning, zero starts a scan at once, and a positive value asks the callback to fire again
 * later. Two flags kept in PrefStorage under prefsLock link the paths. The missed flag is set when
 * a due scan was skipped, and the pre-triggered flag is set when a scan ran early, ahead of the
 * next interval trigger. Screen-off and charging events, wired up by start, call checkMissedScan,
 * which runs at most one delayed background scan at a time through ScheduleScanTask; stop removes
 * those listeners.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.android.alivelock.AliveLockManagerDelegate;
import com.zenrivio.android.attributes.Attributes2;
import com.zenrivio.android.attributes.AttributesManagerDelegate;
import com.zenrivio.android.battery.BatteryConstraint;
import com.zenrivio.android.battery.BatteryInfo;
import com.zenrivio.android.battery.BatteryManager2;
import com.zenrivio.android.battery.BatteryManagerDelegate;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.monitor.ScreenStateMonitor;
import com.zenrivio.schedule.IntervalTrigger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.utils.McsUpdateHelper;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.core.scan.ScanRequest;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.ScanMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.storage.PrefStorage;

import java.util.List;

final class ScheduleScanManager
		implements 
		BatteryManager2.ConstraintObserver,
		ScreenStateMonitor.ScreenStateListener,
		Settings2.SettingsListener
{
	private static final String TAG = "ScheduleScanManager";
	private static final String TAG_OSS_MISSED = "oss_missed";
	private static final String TAG_OSS_PREE_TRIGGERED = "oss_pre_triggered";
	private static final String TAG_OSS_BY_BATTERY = "oss_by_battery_info";
	private static final String TAG_SCHEDULE_MANAGER = "schedule_update_pre_triggered";
	private static final String MCS_OSS_SCHEDULE_NAME = "mfe.schedule.vsm.oss";
	private static final String MCS_OSU_SCHEDULE_NAME = "mfe.schedule.vsm.osu";
	/**
	 * 300 minutes, five hours: if the update schedule's next trigger falls within this window,
	 * onScheduleTriggered may start the update early.
	 */
	private static final long PRE_TRIGGER_UPDATE_INTERVAL = 300 * 60 * 1000;
	/**
	 * Five hours: a scan schedule due within this window lets screen-off or charging events run
	 * the scan ahead of time.
	 */
	private static final long PRE_TRIGGER_INTERVAL = 300 * 60 * 1000;
	/**
	 * onScheduleTriggered postpones by this full 15 minutes whenever uptime is at most 15 minutes.
	 * A trigger 2 minutes after boot is therefore retried about 17 minutes after boot.
	 */
	private static final long POST_BOOT_MOST_TIME = 15 * 60 * 1000;
	private static final long POSTPONE_MOST_TIME = 60 * 60 * 1000;
	/**
	 * Used by computeBatteryDelay when the battery is low but the last scan is four or more days
	 * old, or unknown.
	 */
	private static final long BATTERY_POSTPONE_TIME = 300 * 60 * 1000;
	private static final long SCREEN_POSTPONE_TIME = 5 * 60 * 1000;
	private static final long SCREEN_POSTPONE_ONCE_TIME = 5 * 60 * 1000;
	private static final long UPDATE_POSTPONE_TIME = 10 * 60 * 1000;
	private static final long ONE_HOUR_TIME = 60 * 60 * 1000;
	/**
	 * 96 hours is 345,600,000 ms, which still fits in int arithmetic before widening to long. A
	 * last scan this old, or unknown, marks a skipped scan as missed.
	 */
	private static final long FOUR_DAYS_TIME = 96 * 60 * 60 * 1000;
	/**
	 * Percent levels. Below 30 while unplugged blocks a scheduled scan; at or below 15 while
	 * unplugged blocks only the early update.
	 */
	private static final long BATTERY_THRESHOLD = 30;
	private static final long BATTERY_MISSED_THRESHOLD = 15;
	private static final long MISSED_POSTPONE_TIME = 10 * 60 * 1000;
	private static final long RETRY_POSTPONE_TIME = 10 * 60 * 1000;
	private final Context context;
	/**
	 * Set when a screen-off trigger was delayed once by SCREEN_POSTPONE_TIME. The next screen-off
	 * trigger with no other delay then scans instead of delaying again. Held in memory only.
	 */
	private boolean postponedOnce = false;
	private boolean started = false;
	private Object startLock = new Object();
	private Object prefsLock = new Object();

	ScheduleScanManager(Context context)
	{
		this.context = context.getApplicationContext();
	}

	/**
	 * Replaces any scan task named DeviceScanSchedule with a new one built from the scan config.
	 * Returns true only if the scan manager exists and hands back a task. The listener receives
	 * the scan events, which ScheduleScanTask uses to release its alive lock.
	 */
	private boolean startScheduledScan(ScanMgr.ScanListener listener)
	{
		boolean res = false;
		ScanMgr scanManager = (ScanMgr) VirusScanManager.getInstance(context)
				.getManager("sdk:DeviceScanMgr");
		if (scanManager != null) {
			// Remove existing scheduled scan tasks
			scanManager.removeTasks(new ScanMgr.ScanFilter() {
				@Override
				public boolean accept(ScanMgr.ScanTask task, boolean runningTask) {
					if (task != null
							&& task.getRequest() instanceof ScanRequest
							&& "DeviceScanSchedule".equals(
									((ScanRequest) task.getRequest()).name)) {
						return true;
					}
					return false;
				}
			}, false);

			// Start a new scheduled scan
			Settings2.ScheduleConfig config = Settings2.getInstance(context)
					.getScanConfig();
			ScanMgr.ScanRequest request = ScanUtils.buildScanRequest(context,
					"DeviceScanSchedule", config);
			res = (scanManager.startBackgroundScan(request, listener) != null);
		}
		return res;
	}
	/**
	 * Runs a catch-up scan after delay only when a skipped scan is recorded or the scan schedule
	 * is within the pre-trigger window.
	 */
	private void checkMissedScan(long delay)
	{
		if (isMissedOrPreTriggered()) {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "check the missed or pretrigger schedule scan");
			}
			runScanDelayed(delay);
		}
	}
    /**
     * Applies the screen rules to the time chosen in onScheduleTriggered; only 0, meaning scan
     * now, is changed. With the screen off, the first 0 becomes a five-minute postpone and the
     * next 0 passes through, while any non-zero value resets that one-time state. With the screen
     * on, 0 becomes -1, so the trigger completes without a scan.
     */
    private long resolvePostponeTime(long t)
	{
		// reset when screen is on
		if(isScreenOff()){
			if(!postponedOnce && t==0){
				postponedOnce = true;
				t = SCREEN_POSTPONE_TIME ;
			}else{
				postponedOnce =false;
			}
		}else{
			postponedOnce = false;

			if (t == 0) {
				t = -1;
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "An scheduled scan is ignored since the screen is on");
				}
				final long interval = getTimeSinceLastScan();
				// The skipped scan is recorded as missed only when the last scan is four or more
				// days old or unknown (-1). onScreenStateChanged can then run it once the screen
				// goes off.
				if (interval >= FOUR_DAYS_TIME || interval < 0) {
					setMissedFlag(true);
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "set missed scan.");
					}
				}
			}
		}
		return t;
	}
	/**
	 * Runs a scan on a background thread after pauseTimeMs, unless a thread started here is still
	 * in flight. scanRunning is cleared on both normal exits: here when the device is not ready,
	 * or at the end of ScheduleScanTask.run.
	 */
	private void runScanDelayed(long pauseTimeMs) {
		synchronized(scanLock) {
			if(scanRunning) {
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "a scan thread is exist, should not run scan");
				}
			} else {
				scanRunning = true;
				TaskExecutor.execute(new TraceableRunnable("vsm", "schedule_scan")
				{
					@Override
					public void run()
					{
						boolean ready = false;
						// The task is built before the sleep. Its alive lock, acquired with half
						// of POSTPONE_MOST_TIME (30 minutes), is therefore taken before the thread
						// waits 5 or 10 minutes.
						ScheduleScanTask task = new ScheduleScanTask();
						ready = task.isDeviceReadyForScan();
						if (!ready) {
							if (Log2.isLoggable(TAG, Log.DEBUG)) {
								Log2.debug(TAG, "the schedule device status is failed before start, should not run scan");
							}
							// No scan will report back to this task, so the lock taken in its
							// constructor must be released here.
							task.releaseLock(false);
							clearScanRunning();
							return;
						}
						if (Log2.isLoggable(TAG, Log.DEBUG)) {
							Log2.debug(TAG, "scan thread sleep. ");
						}
						// An interrupt cuts the pause short, and the scan checks then run at once.
						try {
							Thread.sleep(pauseTimeMs);
						} catch (InterruptedException ignore) {
						}
						if (Log2.isLoggable(TAG, Log.DEBUG)) {
							Log2.debug(TAG, "scan thread wake up");
						}
						// run checks readiness again, because battery and screen state may change
						// during the pause.
						task.run();
					}
				}, 1);
			}
		}
	}
	/**
	 * Flags are stored as "true" or "false" strings and read back with PrefStorage.getBoolean.
	 * prefsLock keeps a read from overlapping a write.
	 */
	private void setMissedFlag(boolean miss)
	{
		synchronized (prefsLock) {
			PrefStorage.setString(this.context, TAG_OSS_MISSED, Boolean.toString(miss));
		}
	}
	private void setPreTriggeredFlag(boolean pretrigger)
	{
		synchronized (prefsLock) {
			PrefStorage.setString(this.context, TAG_OSS_PREE_TRIGGERED, Boolean.toString(pretrigger));
		}
	}
	/**
	 * Registers the scan schedule only if none exists yet. Then, when the switch is on (default
	 * true), it retries a scan recorded as missed after 10 minutes.
	 */
	private void ensureScheduled()
	{
		ScheduleManagerDelegate smd = new ScheduleManagerDelegate(this.context);
		ScheduleManager.Schedule schedule = smd.get3(MCS_OSS_SCHEDULE_NAME);
		if (schedule == null) {
			registerOssSchedule();
		}
		boolean switchOn = Settings2.getInstance(this.context)
				.getBoolean("SETTINGS", "OssSwitch", true);
		if (switchOn) {
			retryMissedScan();
		}
	}
	/**
	 * Builds the trigger from the current scan schedule settings and registers it under
	 * MCS_OSS_SCHEDULE_NAME with a ScheduleScanReminder callback. onSettingChanged calls this
	 * again whenever a schedule setting changes.
	 */
	private final void registerOssSchedule()
	{
		Settings2 settings = Settings2.getInstance(this.context);
		Settings2.ScheduleConfig ossConfig = settings.getOssScheduleConfig();
		ScheduleTrigger trigger = UpdateScheduler.createTrigger(ossConfig,
				false);
		ScheduleManagerDelegate smd = new ScheduleManagerDelegate(this.context);
		smd.set2(MCS_OSS_SCHEDULE_NAME, trigger, new ScheduleScanReminder());
	}
	/**
	 * True when the current scan is a scheduled, manual or initial device scan; scans with other
	 * names do not count.
	 */
	private boolean isScanRunning()
	{
		boolean ret = false;
		ScanMgr.ScanTask task = ScanUtils.getCurrentScan(this.context);
		if ((task != null)
				&& (task.getRequest() instanceof ScanRequest)
				&& (("DeviceScanSchedule".equals(((ScanRequest) task
						.getRequest()).name))
						|| ("DeviceScanManual".equals(((ScanRequest) task
								.getRequest()).name)) || "DeviceScanInitial"
							.equals(((ScanRequest) task.getRequest()).name))) {
			ret = true;
		}

		return ret;
	}
	private boolean isUpdateRunning()
	{
		McsUpdateMgr mgr = (McsUpdateMgr) VirusScanManager
				.getInstance(this.context).getManager("sdk:McsUpdateMgr");
		return (mgr.getCurrentTask() != null);
	}
	private boolean isScreenOff()
	{
		PowerManager pm = (PowerManager) this.context
				.getSystemService(Context.POWER_SERVICE);
		return (!pm.isScreenOn());
	}
	/**
	 * Returns -1 to skip, 0 to scan, or a postpone time, and returns 0 when the by-battery pref is
	 * false. Example: last scan 5 days ago, unplugged, level 20 of scale 100; 20 is below 30, so
	 * the missed flag is set and the scan is postponed five hours. With the last scan 2 days ago
	 * it returns -1 instead. Missing battery info, or a plugged-in device, gives 0.
	 */
	private long computeBatteryDelay()
	{
		long delay = 0;
		boolean dbg = Log2.isLoggable(TAG, Log.DEBUG);
		boolean batteryInfoNeeded = PrefStorage.getBoolean(
				this.context, TAG_OSS_BY_BATTERY, true);
		if (dbg) {
			Log2.debug(TAG, "OSS_DECIDED_BY_BATTERY_INFO = " + batteryInfoNeeded);
		}
		if (batteryInfoNeeded) {
			final long interval = getTimeSinceLastScan();
			if (dbg) {
				Log2.debug(TAG, "scanInterval = " + interval);
			}
			// A scan within the last 23 hours makes this trigger redundant. An unknown time (-1)
			// falls through to the battery check.
			if ((interval > 0) && (interval < (23 * ONE_HOUR_TIME))) {
				delay = -1;
			} else {
				BatteryManagerDelegate bmd = new BatteryManagerDelegate(this.context);
				BatteryInfo bi = bmd.getBatteryInfo2();
				if (dbg) {
					Log2.debug(TAG, "battInfo = " + bi);
				}
				if (bi != null && bi.plugged == 0) {
					// Check if the level of battery is less than 30%
					int level = (int) (((float) bi.level / (float) bi.scale) * 100);
					if (level < BATTERY_THRESHOLD) {
						if (interval >= FOUR_DAYS_TIME || interval < 0) {
							// set missed scan flag when last scan is before four days.
							setMissedFlag(true);
							delay = BATTERY_POSTPONE_TIME;
						} else {
							delay = -1;
						}
					}
				}
			}
		}
		return delay;
	}
	/**
	 * Returns the absolute gap in milliseconds between now and LatestScanDate. Returns -1 when the
	 * value is missing, not a number or not positive. A stored time in the future also counts as
	 * elapsed distance.
	 */
	private long getTimeSinceLastScan() {
		long timeSinceLastScan = -1;
		long lastScanMillis = -1;
		String lastScanDate = Settings2.getInstance(this.context)
				.getString("SCAN",
				"LatestScanDate");
		if (!TextUtils.isEmpty(lastScanDate)) {
			try {
				lastScanMillis = Long.parseLong(lastScanDate);
			} catch (NumberFormatException ignore) {
			}
		}
		if(lastScanMillis > 0) {
			long currentTime = System.currentTimeMillis();
			if (currentTime > lastScanMillis) {
				timeSinceLastScan = currentTime - lastScanMillis;
			} else {
				timeSinceLastScan = lastScanMillis - currentTime;
			}
		}
		return timeSinceLastScan;
	}
	private boolean isMissedOrPreTriggered()
	{
		return (isMissed() || shouldPreTriggerScan());
	}
	private boolean isMissed()
	{
		synchronized (prefsLock) {
			return PrefStorage.getBoolean(this.context, TAG_OSS_MISSED, false);
		}
	}
	private boolean isPreTriggered()
	{
		synchronized (prefsLock) {
			return PrefStorage.getBoolean(this.context, TAG_OSS_PREE_TRIGGERED, false);
		}
	}
	/**
	 * False only when unplugged at or below 15 percent; missing battery info counts as sufficient.
	 */
	private boolean isBatterySufficient() {
		BatteryManagerDelegate bmd = new BatteryManagerDelegate(this.context);
		BatteryInfo bi = bmd.getBatteryInfo2();
		if (bi != null && bi.plugged == 0) {
			int level = (int) (((float) bi.level / (float) bi.scale) * 100);
			if (level <= BATTERY_MISSED_THRESHOLD) {
				return false;
			}
		}
		return true;
	}
	/**
	 * True when no early update is recorded, the battery is sufficient, and the update schedule
	 * uses an IntervalTrigger due within five hours. An overdue trigger gives a negative interval
	 * and also qualifies.
	 */
	private boolean shouldPreTriggerUpdate() {
		boolean shouldPreTrigger = false;
		if (isUpdatePreTriggered() || !isBatterySufficient()) {
			Log2.debug(TAG, "MCS update is pre-triggered already or battery level is too low, should not pre-triggered now");
		} else {
			ScheduleManagerDelegate smd = new ScheduleManagerDelegate(this.context);
			ScheduleManager.Schedule schedule = smd.get3(MCS_OSU_SCHEDULE_NAME);
			if (schedule != null && schedule.trigger instanceof IntervalTrigger) {
				long nextTriggerInterval = schedule.nextTriggerTime - System.currentTimeMillis();
				if (Log2.isLoggable(TAG, 3)) {
					Log2.debug(TAG, "preTriggerInterval is " + PRE_TRIGGER_UPDATE_INTERVAL);
					Log2.debug(TAG, "nextTriggerInterval is " + nextTriggerInterval);
					Log2.debug(TAG, "schedule is " + schedule);
				}
				if (nextTriggerInterval <= PRE_TRIGGER_UPDATE_INTERVAL) {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "pre-trigger the upcoming schedule update");
					}
					shouldPreTrigger = true;
				}
			}
		}
		return shouldPreTrigger;
	}
	/**
	 * Starts an update only when an active network of any kind exists. The early-update flag is
	 * recorded only when the manager returns a task, so a failed start lets a later trigger try
	 * again.
	 */
	private void preTriggerUpdate() {
		NetworkManagerDelegate nmd = new NetworkManagerDelegate(this.context);
		if (nmd.isActiveNetworkSatisfied(NetworkManager.Constraint.Any)) {
			Log2.debug(TAG, "network is connected, pre-trigger MCS update");
			Settings2 settings = Settings2.getInstance(this.context);
			McsUpdateHelper.UpdateRecord rec = new McsUpdateHelper.UpdateRecord(
					"UpdateSchedule",
					2,
					settings.getUpdateSource(), settings.getUpdateChannel(),
					null);
			McsUpdateMgr mgr = (McsUpdateMgr) VirusScanManager
					.getInstance(this.context).getManager("sdk:McsUpdateMgr");
			if (mgr != null) {
				Object updateTask = mgr.startUpdate(rec, null);
				if (updateTask != null) {
					setPreTriggerUpdateFlag(true);
					Log2.debug(TAG, "set MCS update pre-triggered state to true");
				}
			}
		}
	}
	/**
	 * True only when enableSchedulePretrigger is on (default true), no early scan is recorded yet,
	 * and the scan schedule has an IntervalTrigger due within five hours. Missing attributes turn
	 * it off.
	 */
	private boolean shouldPreTriggerScan() {
		boolean shouldPreTrigger = true;
		Attributes2 attr = new AttributesManagerDelegate(this.context).getAttributes("com.zenrivio.vsm");
		if (attr == null
				|| !attr.getBoolean("enableSchedulePretrigger", true)
				|| isPreTriggered()) {
			shouldPreTrigger = false;
		}
		if (shouldPreTrigger) {
			ScheduleManagerDelegate smd = new ScheduleManagerDelegate(this.context);
			ScheduleManager.Schedule schedule = smd.get3(MCS_OSS_SCHEDULE_NAME);
			if (schedule != null ) {
				if (schedule.trigger instanceof IntervalTrigger) {
					long nextTriggerInterval = schedule.nextTriggerTime - System.currentTimeMillis();
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "preTriggerInterval is " + PRE_TRIGGER_INTERVAL);
						Log2.debug(TAG, "nextTriggerInterval is " + nextTriggerInterval);
						Log2.debug(TAG, "schedule is " + schedule);
					}
					if (nextTriggerInterval <= PRE_TRIGGER_INTERVAL) {
						if (Log2.isLoggable(TAG, Log.DEBUG)) {
							Log2.debug(TAG, "pre trigger the next schedule scan");
						}
						shouldPreTrigger = true;
					} else {
						shouldPreTrigger = false;
					}
				} else {
					shouldPreTrigger = false;
				}
			} else {
				shouldPreTrigger = false;
			}
		}
		return shouldPreTrigger;
	}
	/**
	 * Unlike checkMissedScan, this ignores the pre-trigger window and acts on the missed flag
	 * alone.
	 */
	private void retryMissedScan()
	{
		if (isMissed()) {
			runScanDelayed(RETRY_POSTPONE_TIME);
		}
	}
	/**
	 * Registers the settings, charging-constraint and screen listeners once. The started flag
	 * under startLock makes repeated calls do nothing until stop.
	 */
	void start()
	{
		synchronized (startLock) {
			if (!started) {
				// Register listeners
				Settings2.getInstance(this.context).addListener(this);
				BatteryManagerDelegate bmd = new BatteryManagerDelegate(context);
				BatteryConstraint constraint = new BatteryConstraint.Builder()
				.setRequiresCharging(true).build();
				bmd.registerConstraintObserver2(constraint, this);
				// Ensure schedule is registered
				ensureScheduled();
				ScreenStateMonitor.getInstance(context).addListener(this);
				started = true;
			}
		}
	}
	/**
	 * Checks run in this order and the first match wins. A recorded early scan consumes this
	 * trigger (-1), and the first 15 minutes after boot postpone it. A running update postpones 10
	 * minutes, and an update due soon is started early with a 5-minute postpone. A running device
	 * scan completes the trigger and clears the missed flag; otherwise the battery rules decide.
	 */
	void onScheduleTriggered(int priority, ScheduleCallback callback)
	{
		long postponeTime = -1;
		boolean dbg = Log2.isLoggable(TAG, Log.DEBUG);

		if (isPreTriggered()) {
			// Clearing the flag lets the next interval trigger scan normally. postponeTime stays
			// -1, so this trigger ends without a second scan.
			setPreTriggeredFlag(false);
			if (dbg) {
				Log2.debug(TAG, "An scan is pretriggered");
			}
		}
		else if (SystemClock.elapsedRealtime() <= POST_BOOT_MOST_TIME) {
			postponeTime = POST_BOOT_MOST_TIME;
		}
		else if (isUpdateRunning()) {
			postponeTime = UPDATE_POSTPONE_TIME;
			if (dbg) {
				Log2.debug(TAG, "An update is running when trigger schedule scan");
			}
		}
		else if (shouldPreTriggerUpdate()) {
			preTriggerUpdate();
			postponeTime = UPDATE_POSTPONE_TIME/2;
			if (dbg) {
				Log2.debug(TAG, "An update is pretriggered before trigger schedule scan");
			}
		}
		else if (isScanRunning()) {
			setMissedFlag(false);
			if (dbg) {
				Log2.debug(TAG, "An scan is running when trigger schedule scan");
			}
		}
		else {
			postponeTime = computeBatteryDelay();
		}

		// Only a value of 0 can change here; -1 and positive postpones pass through as they are.
		postponeTime = resolvePostponeTime(postponeTime);

		if (dbg) {
			Log2.debug(TAG,"postponeTime = " + postponeTime);
		}
		if (callback != null) {
			if (postponeTime > 0) {
				callback.postpone(postponeTime);
			}
			else if (postponeTime < 0) {
				callback.complete();
			}
			else {
				ScheduleScanTask task = new ScheduleScanTask();
				// On success the scan events reach task, which releases its alive lock when the
				// scan finishes.
				if (startScheduledScan(task)) {
					setMissedFlag(false);
					callback.complete();
					if (dbg) {
						Log2.debug(TAG, "VSM Schedule scan started.");
					}
				}
				else {
					// The start failed, so no scan will release the lock; the trigger is retried
					// after an hour (3,600,000 ms).
					task.releaseLock(false);
					callback.postpone(3600000);

					if (dbg) {
						Log2.debug(TAG, "VSM Schedule scan start failed.");
					}
				}
			}
		}
	}
	/**
	 * Any of the five schedule keys rebuilds the trigger. Boolean.valueOf gives FALSE for any
	 * value other than "true" in any case, null included, so such an OssSwitch value clears both
	 * flags.
	 */
	@Override
	public void onSettingChanged(String key, String value) {
		if (("OssSwitch".equals(key))
				|| ("OssInterval".equals(key))
				|| ("OssTriggerDate".equals(key))
				|| ("OssTriggerTime".equals(key))
				|| ("OssDecTraffic".equals(key))) {
			if (("OssSwitch".equals(key))
					&& (Boolean.FALSE.equals(Boolean.valueOf(value)))) {
				setMissedFlag(false);
				setPreTriggeredFlag(false);
			} 
			registerOssSchedule();
		}
	}

	/**
	 * Holds an alive lock from construction until the scan it starts finishes or reports threats,
	 * or until it decides not to scan. It serves both as the scan listener and as the delayed job
	 * run by runScanDelayed.
	 */
	private final class ScheduleScanTask implements ScanMgr.ScanListener, Runnable
	{
		private final AliveLock aliveLock;

		public ScheduleScanTask() {
			this.aliveLock = new AliveLockManagerDelegate(
					ScheduleScanManager.this.context)
							.acquire(TAG);
			this.aliveLock.acquireFor(ScheduleScanManager.this.context, 1,
					POSTPONE_MOST_TIME/2);
		}

		private void releaseLock(boolean onScanFinished) {
			if (this.aliveLock != null) {
				this.aliveLock.release(ScheduleScanManager.this.context);
			}
		}
		@Override
		public void onThreatsFound(ScanMgr.ScanTask task, int count, List<Threat> threatList) {
			releaseLock(true);
		}

		@Override
		public void onObjectResult(ScanMgr.ScanTask task, ScanObj obj, int msg) {}
		@Override
		public void onObjectScanned(ScanMgr.ScanTask task, ScanObj obj) {}
		@Override
		public void onScanFinished(ScanMgr.ScanTask task) {
			releaseLock(false);
		}
		@Override
		public void onScanStarted(ScanMgr.ScanTask task) {}
		@Override
		public void onThreat(ScanMgr.ScanTask task, Threat threatInfo) {}
		
		/**
		 * Requires battery info, at least 30 percent unless plugged in, and the screen off.
		 */
		public boolean isDeviceReadyForScan(){
			boolean dbg = Log2.isLoggable(TAG, Log.DEBUG);
			BatteryManagerDelegate bmd = new BatteryManagerDelegate(ScheduleScanManager.this.context);
			BatteryInfo bi = bmd.getBatteryInfo2();
			if (bi == null) {
				if (dbg) {
					Log2.debug(TAG, "Scan ignored becasue battery info is null.");
				}
				return false;
			}
			final int level = (int) (((float) bi.level / (float) bi.scale) * 100);
			if ((bi.plugged == 0) && (level < BATTERY_THRESHOLD)) {
				if (dbg) {
					Log2.debug(TAG, "Scan ignored becasue " + bi.toString());
				}
				return false;
			} else if (!isScreenOff()) {
				if (dbg) {
					Log2.debug(TAG, "Scan ignored since screen is on");
				}
				return false;
			}
			return true;
		}

		@Override
		public void run() {

			boolean dbg = Log2.isLoggable(TAG, Log.DEBUG);
			boolean started = false;

			do {
				if (!isDeviceReadyForScan()) {
					if (dbg) {
						Log2.debug(TAG, "Scan ignored becasue device status is not matched.");
					}
					started = false;
					break;
				}
				if (isScanRunning()) {
					if (dbg) {
						Log2.debug(TAG, "Scan ignored becasue a scan already ran.");
					}
					started = false;
					break;
				}

				if (isUpdateRunning()) {
					if (dbg) {
						Log2.debug(TAG, "Scan ignored becasue a update is running.");
					}
					started = false;
					break;
				}

				final long interval = getTimeSinceLastScan();
				// Same 23-hour rule as computeBatteryDelay, so a catch-up scan is skipped after a
				// recent scan.
				if ((interval > 0) && (interval < (23 * ONE_HOUR_TIME))) {
					if (dbg) {
						Log2.debug(TAG, "Scan ignored because a scan happens in one day.");
					}
					started = false;
					break;
				}

				if (dbg) {
					Log2.debug(TAG, "Scan is started by a schedule scan task.");
				}
				started = ScheduleScanManager.this.startScheduledScan(this);
			} while (false);

			if (!started) {
				releaseLock(false);
			}
			else {
				setMissedFlag(false);
				// Marking the scan as early makes the upcoming interval trigger, due within five
				// hours, complete without scanning again.
				if (shouldPreTriggerScan()) {
					setPreTriggeredFlag(true);
				}

				if (dbg) {
					Log2.debug(TAG, "Scan started");
				}
			}
			clearScanRunning();
		}
	}

	/**
	 * Returns Long.MAX_VALUE when no scan schedule is registered, so it compares later than any
	 * real time.
	 */
	public long getNextTriggerTime() {
		ScheduleManagerDelegate smd = new ScheduleManagerDelegate(this.context);
		ScheduleManager.Schedule schedule = smd.get3(MCS_OSS_SCHEDULE_NAME);
		if (schedule != null ) {
			return schedule.nextTriggerTime;
		}
		return Long.MAX_VALUE;
	}

	@Override
	public void onConstraintMet() {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "onBatterySatisfied");
		}
		checkMissedScan(MISSED_POSTPONE_TIME);
	}

	/**
	 * Records that an update was started early; shouldPreTriggerUpdate starts no other while this
	 * reads true.
	 */
	void setPreTriggerUpdateFlag(boolean open){
		synchronized(prefsLock){
			PrefStorage.setString(context, TAG_SCHEDULE_MANAGER , Boolean.toString(open));
		}
	}

	boolean isUpdatePreTriggered(){
		synchronized(prefsLock){
			return PrefStorage.getBoolean(context, TAG_SCHEDULE_MANAGER, false);
		}
	}

	@Override
	public void onScreenStateChanged(boolean isScreenOn) {
		if (!isScreenOn) {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "screen is off");
			}
			checkMissedScan(SCREEN_POSTPONE_ONCE_TIME);
		}
	}
	
	/**
	 * Removes the three listeners added by start; the registered schedule is left in place.
	 */
	void stop() {
		synchronized (startLock) {
			if (started) {
				// Unregister receivers
				Settings2.getInstance(this.context).removeListener(this);
				BatteryManagerDelegate bmd = new BatteryManagerDelegate(context);
				bmd.unregisterConstraintObserver2(this);
				ScreenStateMonitor.getInstance(context).removeListener(this);
				started = false;
			}
		}
	}

	/* guards against running more than one delayed scan thread */
	private Object scanLock = new Object();
	/**
	 * Set under scanLock by runScanDelayed before the thread is submitted, and cleared by
	 * clearScanRunning.
	 */
	private boolean scanRunning = false;
	private void clearScanRunning() {
		synchronized(scanLock) {
			this.scanRunning = false;
		}
	}
}
