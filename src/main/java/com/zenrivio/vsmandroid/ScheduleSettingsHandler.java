/*
 * Drives a five-preference schedule block: an on/off switch, a schedule type, an interval, a day
 * and a time, each mirrored into the SETTINGS section of Settings2. Subclasses fill the settings
 * slots and resource ids in initSettings. The constructor then inflates the layout and calls
 * initPreferences, which binds the preferences and shows or hides the interval, day and time rows
 * according to the type. onPreferenceChange writes each accepted change to config and calls
 * notifySettingChanged with that slot's id. Throughout, HIDE_SMART_SCHEDULE removes the type
 * preference, and a locked Settings2 disables the controls.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.wsstorage.ConfigManager;

public abstract class ScheduleSettingsHandler implements PreferenceHandler {
	/**
	 * Links a preference key to its config key under SETTINGS and to the id sent with change
	 * notifications.
	 */
	protected class PrefSetting {
		public String prefKey;
		public String configKey;
		public int settingId;
		
		public PrefSetting(String preferenceKey, String key, int id) {
			prefKey = preferenceKey;
			configKey = key;
			settingId = id;
		}
	}
	
	protected Context context;
	/**
	 * Indexed like settings: 0 switch, 1 type, 2 interval, 3 day, 4 time. Slot 1 stays null while
	 * HIDE_SMART_SCHEDULE is set.
	 */
	protected Preference[] preferences = new Preference[5];
	protected PreferenceCategory category = null;
	protected PrefSetting[] settings = new PrefSetting[5];
	protected String intervalLastKey;
	protected int titleResId;
	protected String categoryKey;
	protected int optionsResId;
	protected int titleOnResId;
	protected int titleOffResId;
	
	/**
	 * The last type seen. Value 1 hides the interval, day and time rows. It stays 0 when the type
	 * preference is hidden.
	 */
	protected int scheduleType = 0;
	protected Preference.OnPreferenceChangeListener changeListener;
	private Settings2 config = null;
	protected SettingsBaseFragment fragment;
	
	protected ScheduleSettingsHandler(SettingsBaseFragment fragment, 
			Preference.OnPreferenceChangeListener changeListener) {
		context = fragment.getHostContext();
		config = Settings2.getInstance(context);
		
		this.fragment = fragment;
		this.changeListener = changeListener;
		// This must run before addPreferencesFromResource because it sets titleResId. It runs
		// before subclass field initializers, so overrides must not depend on subclass fields.
		initSettings();
		
		try {
			// Any exception here is swallowed, and initPreferences still runs against whatever the
			// fragment holds.
			this.fragment.addPreferencesFromResource(titleResId);
		}
		catch (Exception e) { }
		
		initPreferences();
	}
	
	protected abstract void initSettings();
	
	protected void initPreferences() {
		category = (PreferenceCategory) fragment.findPreference(categoryKey);
		preferences[0] = fragment.bindSwitchPreference(settings[0].prefKey, "SETTINGS", settings[0].configKey, changeListener);
		updateSwitchTitle();
		preferences[0].setEnabled(true);
		
		if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.HIDE_SMART_SCHEDULE)) {
			ScheduleTypePreference typePref = (ScheduleTypePreference) category.findPreference(settings[1].prefKey);
			category.removePreference(typePref);
		}
		else {
			preferences[1] = fragment.bindScheduleTypePreference(settings[1].prefKey, "SETTINGS", settings[1].configKey, changeListener);
			// This assumes the stored type is numeric; a non-numeric value makes Integer.valueOf
			// throw NumberFormatException.
			scheduleType = Integer.valueOf(((ListPreference) preferences[1]).getValue());
			boolean checked = ((CheckBoxPreference) preferences[0]).isChecked();
			preferences[1].setEnabled(checked);
		}
		
		bindPreferences();
		
		// These removals match type 1 in applyScheduleType, but they skip the randomizing done
		// there.
		if (scheduleType == 1) {
			Preference pref = category.findPreference(settings[2].prefKey);
			if (pref != null) {
				category.removePreference(pref);
			}
			
			pref = category.findPreference(settings[3].prefKey);
			if (pref != null) {
				category.removePreference(pref);
			}
			
			pref = category.findPreference(settings[4].prefKey);
			if (pref != null) {
				category.removePreference(pref);
			}
		}
		
		disableIfNeeded();
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The type branch keeps this default of 1. An unknown key gets -1, but handled stays
		// false, so the index is never used.
		int settingIndex = 1;
		boolean handled = false;
		String key = preference.getKey();
		boolean isDisplayed = !ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.HIDE_SMART_SCHEDULE);
		String valueStr = null;
		
		if (key.equals(settings[0].prefKey)) {
			// switching on restores the interval saved when the schedule was turned off
			settingIndex = 2;
			// Returning true for switching on lets the preference keep its new value. The restored
			// interval (slot 2) is what gets written and announced below.
			if ((Boolean)newValue) {
				handled = true;
				valueStr = config.getString("SETTINGS", intervalLastKey);
				setSwitchState(preference, true);
			}
			else {
				// Returning false leaves the switch checked until the fragment's confirmation
				// leads to onScheduleEnabledChanged(false).
				handled = false;
				valueStr = null;
				if (fragment instanceof ScheduledScanSettingsFragment) {
					((ScheduledScanSettingsFragment)fragment).confirmDisableSchedule();
				}
				else if (fragment instanceof ScheduledUpdateSettingsFragment) {
					((ScheduledUpdateSettingsFragment)fragment).confirmDisableSchedule();
				}
			}
		}
		else if (isDisplayed && key.equals(settings[1].prefKey)) {
			valueStr = (String)newValue;
			updateScheduleTypeSummary(Integer.parseInt(valueStr));
			handled = true;
			int newScheduleType = Integer.valueOf(valueStr);
			if (scheduleType != newScheduleType) {
				scheduleType = newScheduleType;
				applyScheduleType(newScheduleType);
			}
		}
		else if (key.equals(settings[2].prefKey)) {
			settingIndex = 2;
			valueStr = (String)newValue;
			handled = true;
			updateIntervalSummary(Integer.parseInt(valueStr));
		}
		else if (key.equals(settings[3].prefKey)) {
			settingIndex = 3;
			valueStr = (String)newValue;
			handled = true;
			updateDaySummary(Integer.parseInt(valueStr));
		}
		else if (key.equals(settings[4].prefKey)) {
			settingIndex = 4;
			// The time preference reports an Integer, while the other list preferences report
			// Strings.
			valueStr = (Integer)newValue + "";
			handled = true;
			updateTimeSummary((Integer)newValue);
		}
		else {
			settingIndex = -1;
		}
		
		if (handled) 
		{
			// Only a write that setString reports as successful triggers the change notification.
			if (config.setString("SETTINGS", settings[settingIndex].configKey, valueStr) == true) {
				SettingsBaseFragment.notifySettingChanged(context, settings[settingIndex].settingId);
			}
		}
		
		return handled;		
	}
	
	private void setSwitchState(Preference switchCtrl, boolean on) {
		// The checkbox, title and type controls change only if the config write succeeds.
		if (config.setString("SETTINGS", settings[0].configKey, Boolean.toString(on))) {
			((CheckBoxPreference)switchCtrl).setChecked(on);
			updateSwitchTitle();
			if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.HIDE_SMART_SCHEDULE) == false) {
				preferences[1].setEnabled(on);
				// Re-applying the stored type lets switching on restore the rows or re-randomize
				// as that type requires.
				applyScheduleType(Integer.valueOf(((ListPreference)preferences[1]).getValue()));
			}
		}
	}
	
	private void updateSwitchTitle() { 
		CheckBoxPreference cbp = ((CheckBoxPreference)preferences[0]);
		cbp.setTitle((cbp.isChecked()) ? titleOnResId : titleOffResId);
	}
	
	protected void setScheduleType(int stub) {
		if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.HIDE_SMART_SCHEDULE) == false) 
		{
			Preference pf = category.findPreference(settings[1].prefKey);
			
			if (pf != null) {
				((ScheduleTypePreference)pf).setDescriptions(stub);
			}
		}
	}
	
	protected void setControlsEnabled(boolean enabled) {
		
		boolean isExpanded = false;
		
		Preference p   = fragment.findPreference(settings[0].prefKey);
		p.setEnabled(enabled);
		
		if(ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.HIDE_SMART_SCHEDULE) == false) {
			p = fragment.findPreference(settings[1].prefKey);
			p.setEnabled(enabled);
			// Type 2 shows the interval, day and time rows. When the type preference is hidden,
			// they are always treated as shown.
			if (Integer.valueOf(((ListPreference) p).getValue()) == 2) {
				isExpanded = true;
			}
		}
		else {
			isExpanded =  true;
		}		
		
		
		if(isExpanded) {
			
			Preference pf = category.findPreference(preferences[2].getKey());
			
			if(pf!=null)
				pf.setEnabled(enabled);		
			
			pf = category.findPreference(settings[3].prefKey);
			if(pf!=null)
				pf.setEnabled(enabled);
			
			pf=category.findPreference(settings[4].prefKey);
			
			if(pf!=null)
				pf.setEnabled(enabled);
		}
	}
	
	protected void applyScheduleType(int type) {
		if (type == 1) {
			Preference pref = category.findPreference(settings[2].prefKey);
			if (pref != null) {
				category.removePreference(pref);
			}
			
			pref = category.findPreference(settings[3].prefKey);
			if (pref != null) {
				category.removePreference(pref);
			}
			
			pref = category.findPreference(settings[4].prefKey);
			if (pref != null) {
				category.removePreference(pref);
			}
		
			// Interval 1 marks a disabled schedule, so the last real interval is used instead. For
			// example, a stored 1 with OsuIntervalLast 3 counts as weekly and gets a random day.
			int interval = config.getInt("SETTINGS", settings[2].configKey, 2);
			if (interval == 1) {
				interval = config.getInt("SETTINGS", intervalLastKey, 2);
			}
			if (interval == 3) {
				randomizeTriggerDay();
			}
			applyDailyType();
		}
		else {
			Preference pref = category.findPreference(settings[2].prefKey);
			// Rows are re-added only if missing, and summaries are refreshed only for re-added
			// rows, so repeated calls add no duplicates.
			if (pref == null) {
				category.addPreference(preferences[2]);
			}
			pref = category.findPreference(settings[3].prefKey);
			if (pref == null) {
				category.addPreference(preferences[3]);
				refreshDaySummary();
			}
			pref = category.findPreference(settings[4].prefKey);
			if (pref == null) {
				category.addPreference(preferences[4]);
				refreshTimeSummary();
			}
			updateDependentEnabled();
		}
	}
	
	protected abstract void applyDailyType ();

	protected abstract void refreshDaySummary ();

	protected abstract void refreshTimeSummary ();
	
	protected abstract void randomizeTriggerDay ();

	private void updateIntervalSummary(int interval) {		
		// Interval 2 maps to entry 0 and 3 to entry 1. The day row is enabled only for 3.
		String summary = ((ListPreference)preferences[2]).getEntries()[interval-2].toString();
		preferences[2].setSummary(summary);
		preferences[3].setEnabled(interval == 3);
	}
	
	protected void updateDaySummary(int which) {
		// Day 1 maps to entry 0 and day 7 to entry 6.
		String summary = ((ListPreference)preferences[3]).getEntries()[which-1].toString();
        preferences[3].setSummary(summary);	
	}
	
	protected void updateTimeSummary(int time) {		
		String summary = fragment.formatTime(time);
        preferences[4].setSummary(summary);		      		
	}
	
	private void updateScheduleTypeSummary(int which) {
		if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.HIDE_SMART_SCHEDULE) == false) {
			String val = ((ListPreference)preferences[1]).getEntries()[which - 1].toString();
			preferences[1].setSummary(val);
		}
	}
	
	private void updateDependentEnabled() {
		preferences[2].setEnabled(true);
		preferences[4].setEnabled(true);
		
		// Uses the same fallback to intervalLastKey as applyScheduleType, so disabled-by-switch
		// still shows the day row for a saved weekly interval.
		int interval = config.getInt("SETTINGS", settings[2].configKey, 2);
		if (interval == 1) {
			interval = config.getInt("SETTINGS", intervalLastKey, 2);
		}
		
		preferences[3].setEnabled(interval == 3);
	}
	
	/**
	 * This rebinds the preferences and re-enables the switch and type, but leaves scheduleType and
	 * row visibility unchanged.
	 */
	public void refreshPreferences() {
		preferences[0] = fragment.bindSwitchPreference(settings[0].prefKey, "SETTINGS", settings[0].configKey, changeListener);
		updateSwitchTitle();
		preferences[0].setEnabled(true);
		
		if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.HIDE_SMART_SCHEDULE) == false) {			
			preferences[1] = fragment.bindScheduleTypePreference(settings[1].prefKey, "SETTINGS", settings[1].configKey, changeListener);
			preferences[1].setEnabled(true);
		}
		
		bindPreferences();
		
		disableIfNeeded();
	}
	
	private void disableIfNeeded() {
		if (Settings2.getInstance(context).isLocked()) {
			setControlsEnabled(false);
		}
	}
	
	public void onScheduleEnabledChanged(boolean enabled) {
		if (enabled == false) {
			setSwitchState(preferences[0], false);
			Preference pref = preferences[2];
	 		if (pref != null) {
	 			// The interval is saved to intervalLastKey before 1 is written, unless it is
	 			// already 1. For example, "3" is saved, and onPreferenceChange restores it when
	 			// switching on.
	 			String disabled = Integer.toString(1);
	 			String prev = config.getString("SETTINGS", settings[2].configKey);
	 			if (prev != null && !prev.equals(disabled))
	 				config.setString("SETTINGS", intervalLastKey, prev);
	 			if (config.setString("SETTINGS", settings[2].configKey, disabled)) {
	 				SettingsBaseFragment.notifySettingChanged(context, 
	 						settings[2].settingId);
	 			}
			}
		}
	}
	
	private void bindPreferences() {
		// A null result keeps the earlier reference, so a row removed from the category can still
		// be re-added by applyScheduleType.
		ListPreference lp = fragment.bindIntervalPreference(settings[2].prefKey, "SETTINGS", settings[2].configKey,
				intervalLastKey, changeListener);
		if (lp != null) {
			preferences[2] = lp;
		}
		
		ListPreference day = fragment.bindDayPreference(settings[3].prefKey, "SETTINGS", settings[3].configKey,
				changeListener);
		if (day != null) {
			preferences[3] = day;
		}
		
		TimePickerPreference trigger = fragment.bindTimePreference(settings[4].prefKey, "SETTINGS", settings[4].configKey,
				changeListener);
		if (trigger != null) {
			preferences[4] = trigger;
		}
	}
}
