/*
 * Settings-screen handler for the scheduled scan: it maps preference keys to Settings2 keys and
 * fills in the trigger day and time. When the update type is 1, the scan time follows the update
 * time. Otherwise a random time is drawn and stored in OssTriggerTime.
 */
package com.zenrivio.vsmandroid;

import android.preference.Preference;

import com.zenrivio.android.attributes.Attributes2;
import com.zenrivio.android.attributes.AttributesManagerDelegate;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.schedule.ScheduleTimeUtils;
import com.zenrivio.vsm.config.Settings2;

import java.util.Random;

public class ScheduleScanPrefs extends ScheduleSettingsHandler {

	private ScheduleScanPrefs(SettingsBaseFragment f, Preference.OnPreferenceChangeListener changeListener) {
		super(f, changeListener);
	}

	public static ScheduleScanPrefs create(SettingsBaseFragment f, Preference.OnPreferenceChangeListener changeListener) {
		return new ScheduleScanPrefs(f, changeListener);
	}

	@Override
	protected void initSettings() {
		settings[0] = new PrefSetting("pref_key_enable_oss_switch", "OssSwitch", 312);
		settings[1] = new PrefSetting("pref_key_scheduled_scan_type", "OssType", 313);
		settings[2] = new PrefSetting("pref_key_scheduled_scan_interval", "OssInterval", 301);
		settings[3] = new PrefSetting("pref_key_scheduled_scan_trigger_day", "OssTriggerDate", 309);
		settings[4] = new PrefSetting("pref_key_scheduled_scan_trigger_time", "OssTriggerTime", 310);
		intervalLastKey = "OssIntervalLast";
        
		titleResId = ResourceIds.XmlRes.vsm_settings_schedule_scan;
        categoryKey = "pref_category_scheduled_scan";
        optionsResId = ResourceIds.StringRes.vsm_str_settings_scheduled_scan_options;
        titleOnResId = ResourceIds.StringRes.vsm_scheduled_scan_switch_title;
        titleOffResId = ResourceIds.StringRes.vsm_scheduled_scan_switch_title;
	}

	@Override
	protected void initPreferences() {
		super.initPreferences();
		setScheduleType(ResourceIds.ArrayRes.vsm_array_schedule_type_scan_desc);
	}

	/**
	 * Picks, stores and returns a random trigger time in seconds of the day. With the default
	 * range of 14400, the value lies between 10800 and 25199, that is 03:00:00 to 06:59:59. The
	 * range must be positive, or nextInt throws IllegalArgumentException.
	 */
	protected int bindPreferences() {
		Settings2 mSettings = Settings2.getInstance(this.context);
		int range = mSettings.getInt("SETTINGS", "OsuDispersalRange", 14400);
		Random random = new Random();
		// seconds of the day, starting at 03:00 and spread over the dispersal range
		int trigTimeInSec = 10800 + random.nextInt(range);

		Attributes2 attrs = new AttributesManagerDelegate(context).getAttributes("com.zenrivio.vsm");
		if (attrs != null && attrs.getBoolean("strictRandomTime", false)) {
			trigTimeInSec = ScheduleTimeUtils.toStrictTime(trigTimeInSec);
		}

		mSettings.setString("SETTINGS", "OssTriggerTime", String.valueOf(trigTimeInSec));

		return trigTimeInSec;
	}

	@Override
	protected void applyDailyType() {

		Settings2 mSettings = Settings2.getInstance(this.context);
		int type = mSettings.getInt("SETTINGS", "OsuType", 1);
		// Example: OsuTriggerTime 14400 (04:00) gives a scan time of 18000 (05:00). Any other type
		// draws a new random time.
		if (type == 1) {
			// one hour after the update trigger time
			int unusualTimeInSec = mSettings.getInt("SETTINGS", "OsuTriggerTime", 0) + 3600;
			mSettings.setString("SETTINGS", "OssTriggerTime", String.valueOf(unusualTimeInSec));
		}
		else {
			bindPreferences();
		}	
	}

	@Override
	protected void refreshTimeSummary() {
		Settings2 mSettings = Settings2.getInstance(this.context);
		// An unset time reads as 0.
		int trigTimeInSec = mSettings.getInt("SETTINGS", "OssTriggerTime", 0);
		updateTimeSummary(trigTimeInSec);
	}

	@Override
	protected void refreshDaySummary() {
		Settings2 mSettings = Settings2.getInstance(this.context);
		updateDaySummary(mSettings.getInt("SETTINGS", "OssTriggerDate", 0));
	}

	@Override
	protected void randomizeTriggerDay() {
		Settings2 mSettings = Settings2.getInstance(this.context);
		// nextInt(7) gives 0 to 6, so the stored day is 1 to 7.
		int weekday = 1 + new Random().nextInt(7);
		mSettings.setString("SETTINGS", "OssTriggerDate", String.valueOf(weekday));
	}
}
