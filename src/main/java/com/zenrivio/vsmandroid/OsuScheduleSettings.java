/*
 * Sets up the scheduled-update section of a settings screen on top of ScheduleSettingsHandler. It
 * fills the five setting slots the base class expects and names the layout, category and title
 * strings. The base class calls back into it to refresh the day and time summaries and to pick
 * random trigger values. Those values are stored under SETTINGS as OsuTriggerDate and
 * OsuTriggerTime.
 */
package com.zenrivio.vsmandroid;

import android.preference.Preference;

import com.zenrivio.android.attributes.Attributes2;
import com.zenrivio.android.attributes.AttributesManagerDelegate;
import com.zenrivio.resources.R;
import com.zenrivio.schedule.ScheduleTimeUtils;
import com.zenrivio.vsm.config.Settings2;

import java.util.Random;

public class OsuScheduleSettings extends ScheduleSettingsHandler {
	private OsuScheduleSettings(SettingsBaseFragment fragment, 
			Preference.OnPreferenceChangeListener changeListener) {
		super(fragment, changeListener);
	}
	
	public static OsuScheduleSettings create(SettingsBaseFragment fragment, 
			Preference.OnPreferenceChangeListener changeListener) {
		return new OsuScheduleSettings(fragment, changeListener);
	}	
    
	@Override
	protected void initSettings () {
		
		// Slot order matters: the base class treats index 0 as the switch, 1 as the type, 2 as the
		// interval, 3 as the day and 4 as the time. The third argument is the id passed to
		// notifySettingChanged.
		settings[0] = new PrefSetting("pref_key_enable_osu_switch", "OsuSwitch",
				404);
		settings[1] = new PrefSetting("pref_key_scheduled_update_type", "OsuType",
				405);
		settings[2] = new PrefSetting("pref_key_scheduled_update_interval", "OsuInterval", 
				401);
		settings[3] = new PrefSetting("pref_key_scheduled_update_trigger_day", "OsuTriggerDate", 
				402);
		settings[4] = new PrefSetting("pref_key_scheduled_update_trigger_time", "OsuTriggerTime", 
				403);
		
		intervalLastKey = "OsuIntervalLast";
		titleResId = R.xml.vsm_settings_update;
		categoryKey = "pref_category_scheduled_update";
		optionsResId = R.string.vsm_str_settings_scheduled_update_options;
		titleOnResId = R.string.vsm_scheduled_update_title_on;
		titleOffResId = R.string.vsm_scheduled_update_title_off;
	}
	
	@Override
	protected void initPreferences() {
		super.initPreferences();
		
		// This runs after super.initPreferences so the type preference is already bound. When
		// HIDE_SMART_SCHEDULE is set, setScheduleType does nothing.
		setScheduleType(R.array.vsm_array_schedule_type_update_desc);
	}
	
	protected int randomizeTriggerTime() {
		
		Settings2 config = Settings2.getInstance(context);
		int range = config.getInt("SETTINGS", "OsuDispersalRange", 14400);
		// The result runs from 7200 to 7199 + range, so the default of 14400 gives 7200..21599. A
		// range of zero or less makes nextInt throw IllegalArgumentException.
		int uu = 7200 + new Random().nextInt(range);	
		
		AttributesManagerDelegate delegate =  new AttributesManagerDelegate(context);
		Attributes2 attributes = delegate.getAttributes("com.zenrivio.vsm");
		boolean v = attributes != null && attributes.getBoolean("strictRandomTime", false);
		if(v) {
			uu = ScheduleTimeUtils.toStrictTime(uu);
		}
		config.setString("SETTINGS", "OsuTriggerTime", String.valueOf(uu));
		
		return uu;
	}
	
	@Override
	protected void applyDailyType() {
		// The base class calls this only for type 1, after it has removed the time preference, so
		// only the stored value changes. The return value is dropped.
		randomizeTriggerTime();
	}
	
	@Override
	protected void refreshTimeSummary() {
	    Settings2 config = Settings2.getInstance(context);
	    int time = config.getInt("SETTINGS", "OsuTriggerTime", 0);		      	
		updateTimeSummary(time);
	}

	@Override
	protected void refreshDaySummary() {
		Settings2 config = Settings2.getInstance(context);
		int day = config.getInt("SETTINGS", "OsuTriggerDate", 0);
		updateDaySummary(day);		
	}
	
	@Override
	protected void randomizeTriggerDay () {
		Settings2 config = Settings2.getInstance(context);
		// Picks a value in 1..7, which updateDaySummary maps to entries 0..6.
		int day = 1 + new Random().nextInt(7);	
		config.setString("SETTINGS", "OsuTriggerDate", String.valueOf(day));	
	}
}
