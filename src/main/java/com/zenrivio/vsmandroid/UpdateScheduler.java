/*
 * Holds the process-wide scheduling pair: a ScheduleScanManager and the update manager, built once
 * with the application context. createTrigger turns a Settings2.ScheduleConfig into a daily,
 * weekly or paused trigger. start and stop switch both managers in opposite order, and the two
 * schedule entry points pass fired triggers to the matching manager.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.android.attributes.Attributes2;
import com.zenrivio.android.attributes.AttributesManagerDelegate;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleTimeUtils;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.WeeklyTrigger;
import com.zenrivio.vsm.config.Settings2;

import java.util.Random;

public final class UpdateScheduler {
	
	static final ScheduleTrigger createTrigger(Settings2.ScheduleConfig settings,
			boolean loadBalance) {
		if (settings.enabled) {
			long trigger = settings.triggerTime;
			
			// shift by ten hours when the result stays within the same day
			if (settings.timeShifted && (trigger + 60*60*10) < 60*60*24) {
				trigger += 60*60*10;
			}
			
			trigger *= 1000;
			
			if (loadBalance) {
				// keep the minute, pick a random second within it
				trigger = (trigger/(1000*60))* (1000*60);
				trigger += (long)(new Random().nextInt(60)) * 1000;
			}
			
			// Interval 2 gives a daily trigger and 3 a weekly one. A disabled schedule or any
			// other interval falls through to PausedTrigger.
			if (2 == settings.interval) {
				return new DailyTrigger(1, trigger);
			}
			else if (3 == settings.interval) {
				return new WeeklyTrigger(1, settings.triggerDay, trigger);
			}
		}
		return new PausedTrigger();
	}	
	
	private static UpdateScheduler instance;
 
	public static synchronized UpdateScheduler getInstance(Context context) {
		if (instance == null) {
			instance = new UpdateScheduler(context);
		}
		return instance;
	}
	
	private final Context appContext;
	private final ScheduleScanManager osuScheduler;
	private final ScheduleUpdateManager updateManager;
	
	private UpdateScheduler(Context context) {
		appContext = context.getApplicationContext();
		osuScheduler = new ScheduleScanManager(context);
		updateManager = new ScheduleUpdateManager(context);
	}
	
	public long getNextTriggerTime() {
		return osuScheduler.getNextTriggerTime();
	}
	
	public void start() {
		// Update listening starts first and stops last, so the update schedule exists before the
		// scan manager starts.
		updateManager.startListening();
		osuScheduler.start();
	}
	
	public void stop() {
		osuScheduler.stop();
		updateManager.stopListening();
	}
	
	public void scheduleOsuTrigger(int trigger, ScheduleCallback callback) {
		osuScheduler.onScheduleTriggered(trigger, callback);
	}
	
	public void scheduleUpdateTrigger(int trigger, ScheduleCallback callback) {
		updateManager.triggerScheduledUpdate(trigger, callback);
	}
	public void randomizeTriggerTime() {
		Settings2 settings = Settings2.getInstance(appContext);
		int oriTime = settings.getInt("SETTINGS", "OsuTriggerTime", 7200); 		
		int range = settings.getInt("SETTINGS", "OsuDispersalRange", 14399);
		
		// Adds 0..range-1 to the stored time, with a default of 0..14398, so each call moves the
		// stored value further rather than starting from a fixed base.
		int uu = oriTime + new Random().nextInt(range);	
		
		AttributesManagerDelegate delegate =  new AttributesManagerDelegate(appContext);
		Attributes2 attributes = delegate.getAttributes("com.zenrivio.vsm");
		boolean v = attributes != null && attributes.getBoolean("strictRandomTime", false);
		if(v) {
			uu = ScheduleTimeUtils.toStrictTime(uu);
		}
		settings.setString("SETTINGS", "OsuTriggerTime", String.valueOf(uu));
		// OssTriggerTime is set 3600 above the new OsuTriggerTime.
		settings.setString("SETTINGS", "OssTriggerTime", Integer.toString(60*60 + uu));
	}
}
