/*
 * Builds a settings screen with battery, storage cleanup and notification sections and handles
 * edits to them. onCreate runs one init method per section. Each init method first asks
 * updateFeatureSettings whether its section is usable, then registers this fragment as change
 * listener and fills summaries from stored values. Later edits arrive in onPreferenceChange, which
 * routes them by key to a per-section handler whose boolean result decides whether the new value
 * is accepted. Battery values go to the "ba.cfg" store read through BaConfig, the notify threshold
 * to DataStorage, and the storage threshold is read from the default shared preferences.
 */
package com.zenrivio.so.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.batteryadvisor.newmode.Action;
import com.zenrivio.batteryadvisor.newmode.ActionEntry;
import com.zenrivio.batteryadvisor.newmode.ActionManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.ThresholdAction;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.data.storage.DataStorage;
import com.zenrivio.license.FeatureChecker;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.zenrivio.resources.ResourceIds.XmlRes;

import java.util.Collection;

public class SOSettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener {

	/**
	 * Returns false only when the feature is available and enabled, which lets the caller go on
	 * configuring the section. An unavailable feature has its preference removed from the screen.
	 * A disabled one stays visible but greyed out. If either preference is not found, nothing
	 * changes. All of these cases return true, so the caller stops.
	 */
	private boolean updateFeatureSettings(Context ctx, String feature, String key) {
		boolean rm = true;
		FeatureChecker fc = new FeatureChecker(ctx, feature);

		Preference fp = findPreference(key);
		PreferenceScreen ps = (PreferenceScreen)findPreference("so_settings_screen");

		if (fp != null && ps != null) {
			if (fc.isAvailable()) {
				if (fc.isEnabled()) {
		    		fp.setEnabled(true);
		    		rm = false;
		    	} else {
		    		fp.setEnabled(false);
		    	}
			} else {
				ps.removePreference(fp);
			}
		}

		return rm;
	}

	private void initStorageSettings() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			String feature = getString(ResourceIds.StringRes.feature_sc);
			if (updateFeatureSettings(activity, feature, "sc_settings")) {
				return;
			}

			ListPreference pref = (ListPreference) findPreference("sc_storage_low_threshold");
			if (pref == null) {
				return;
			}

			pref.setDefaultValue(Integer.valueOf("30"));
			pref.setOnPreferenceChangeListener(this);
			// The summary reflects the stored value; a stored "30" shows as 30 followed by a
			// full-width percent sign.
			int threshold = getStorageLowThreshold(activity);
			String summary = getString(StringRes.sc_settings_storage_low_summary,
						threshold + "％");
			pref.setSummary(summary);
		}
	}

	private void initNotifySettings() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			String feature = getString(ResourceIds.StringRes.feature_dm);
			if (updateFeatureSettings(activity, feature, "dm_settings")) {
				return;
			}

			ListPreference pref = (ListPreference) findPreference("notify_threshold");
			if (pref == null) {
				return;
			}

			pref.setOnPreferenceChangeListener(this);
			// The stored value maps onto list indexes: 70, 80 and 90 select 0 to 2, while 0 and
			// any other value select 3. For example, a stored 80 selects index 1 and gives a
			// summary built from "80％".
			int threshold = DataStorage.getInt(activity, "notify_threshold", 0);
			int idx = 3;
			if (threshold == 0) {
				idx = 3;
			} else if (threshold == 70) {
				idx = 0;
			} else if (threshold == 80) {
				idx = 1;
			} else if (threshold == 90) {
				idx = 2;
			}
			pref.setValueIndex(idx);
			StringBuilder summary = new StringBuilder();
			// A zero threshold shows the never text, and a negative one leaves the summary as it
			// was.
			if (threshold > 0) {
				summary.append(getString(StringRes.dm_settings_notify_summary,
						threshold + "％"));
				pref.setSummary(summary);
			}else if(threshold == 0){
				final String never = getString(ResourceIds.StringRes.dm_settings_never);
				summary.append(getString(StringRes.dm_settings_notify_summary, never));
				pref.setSummary(summary);
			}
		}
	}

	/**
	 * Reads the threshold as a String from the default shared preferences, falling back to "30",
	 * then parses it. A non-numeric stored value throws NumberFormatException.
	 */
	public static int getStorageLowThreshold(Context ctx) {
		String key = "sc_storage_low_threshold";
		String val = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString(key, "30");
		int threshold = Integer.parseInt(val);
		return threshold;
	}

	private void initBatterySettings() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			String feature = getString(ResourceIds.StringRes.feature_bo);
			if (updateFeatureSettings(activity, feature, "bo_settings")) {
				return;
			}

			OnOffPreference pa = (OnOffPreference) findPreference("pre_auto_extend");
			if (pa != null) {
				pa.setOnPreferenceChangeListener(this);
				// The checked state comes from BaConfig, not from the preference's own saved
				// value.
				pa.setChecked(BaConfig.isAutoExtend(activity));
			}

			ListPreference pt = (ListPreference) findPreference("pre_auto_extend_threshold");
			if (pt != null) {
				pt.setDefaultValue(BaConfig.getAutoExtendThreshold(activity));
				pt.setOnPreferenceChangeListener(this);
				pt.setSummary(getString(
						StringRes.auto_extend_threshold_summary,
						pt.getValue() + "％"));
			}
			ListPreference pSdt = (ListPreference)findPreference("pre_sync_data_threshold");//数据同步时间池
			if(pSdt!=null){
				pSdt.setDefaultValue(BaConfig.getSyncDataThreshold(activity));
				pSdt.setOnPreferenceChangeListener(this);
				// Only MAX_VALUE, 120, 60 and 30 get a readable summary; any other stored value
				// leaves the summary untouched.
				if(BaConfig.getSyncDataThreshold(getActivity())==Integer.MAX_VALUE){
					pSdt.setSummary(getString(
							StringRes.sync_data_threshold_summary,
							getString(StringRes.default_value)));
				}else if(BaConfig.getSyncDataThreshold(getActivity())==120){
					pSdt.setSummary(getString(
							StringRes.sync_data_threshold_summary,
							getString(StringRes.two_hours)));
				}else if(BaConfig.getSyncDataThreshold(getActivity())==60){
					pSdt.setSummary(getString(
							StringRes.sync_data_threshold_summary,
							getString(StringRes.one_hour)));
				}else if(BaConfig.getSyncDataThreshold(getActivity())==30){
					pSdt.setSummary(getString(
							StringRes.sync_data_threshold_summary,
							getString(StringRes.thirty_mins)));
				}
			}
		}
	}

	/**
	 * Each branch compares the new value with the one BaConfig already holds. When they match it
	 * returns false, so an unchanged choice is rejected and nothing is written or restarted.
	 * Otherwise the value is written to "ba.cfg" before any dependent work runs.
	 */
	public boolean onBatteryPreferenceChange(Context ctx, String key,
			Preference pref, Object newValue) {
		boolean apply = true;
		if ("pre_auto_extend".equals(key)) {
			boolean isSettingEnable = (Boolean) newValue;
			if (BaConfig.isAutoExtend(ctx) == isSettingEnable) { //用户没有做任何修改或者修改后设置为旧值
				apply = false;
			}else{
				BaStorageAgent.putBoolean(ctx, "ba.cfg", "auto_extend",
						((Boolean) newValue).booleanValue());

				if(isSettingEnable){
					// Turning the switch on starts automatic extension and turning it off stops
					// it, right after the flag is stored.
					OptimizationManager.getInstance(ctx).startAutoExtend();
				}else{
					OptimizationManager.getInstance(ctx).stopAutoExtend();
				}
			}
		} else if ("pre_auto_extend_threshold".equals(key)) {
			// Integer.parseInt throws NumberFormatException if the list value is not numeric.
			int threshold = Integer.parseInt((String) newValue);

			if (BaConfig.getAutoExtendThreshold(ctx) == threshold) { //用户没有做任何修改或者修改后设置为旧值
				apply = false;
			}else{
				BaStorageAgent.putInt(ctx, "ba.cfg", "auto_extend_threshold",
						threshold);//保存新的值

				pref.setSummary(getString(
						StringRes.auto_extend_threshold_summary,
						newValue + "％"));//更新设置显示值


 				ActionManager am = ActionManager.getInstance(ctx);
				// The new threshold is pushed into the "auto" entries. "restoreSave" takes it as
				// its first threshold and "optimizeSave" as its second, each keeping its other
				// threshold. For example, choosing 40 turns a restoreSave pair (30, x) into (40,
				// x). Each changed entry is handed back through updateEntry, and actions that are
				// not ThresholdAction are left alone.
				final Collection<ActionEntry> aes = am.getEntries("auto");
				if (aes != null) {
					for (ActionEntry ae : aes) {
						if ("restoreSave".equals(ae.getName())) {
							Action action = ae.getAction();
							if (action instanceof ThresholdAction) {
								ThresholdAction ta = (ThresholdAction) action;
								ta.setThresholds(threshold,
										ta.getSecondThreshold());
								am.updateEntry(ae);
							}
						}else if("optimizeSave".equals(ae.getName())){//变更静默优化节省阈值
							Action action = ae.getAction();
							if (action instanceof ThresholdAction) {
								ThresholdAction ta = (ThresholdAction) action;
								ta.setThresholds(ta.getFirstThreshold(),
										threshold);
								am.updateEntry(ae);
							}
						}
					}
				}
			}
		}else if("pre_sync_data_threshold".equals(key)){
			int sync_data_threshold = Integer.parseInt((String) newValue);
			if(BaConfig.getSyncDataThreshold(ctx) == sync_data_threshold){//用户没有做任何修改或者修改后设置为旧值
				apply = false;
			}else{

				BaStorageAgent.putInt(ctx, "ba.cfg", "sync_data_threshold",
						sync_data_threshold);//保存新的值

				// The summary is built from the value read back from BaConfig after the write,
				// using the same four-value mapping as initBatterySettings.
				if(BaConfig.getSyncDataThreshold(getActivity())==Integer.MAX_VALUE){
					pref.setSummary(getString(
							StringRes.sync_data_threshold_summary,
							getString(StringRes.default_value)));//显示文字描述
				}else if(BaConfig.getSyncDataThreshold(getActivity())==120){
					pref.setSummary(getString(
							StringRes.sync_data_threshold_summary,
							getString(StringRes.two_hours)));//显示文字描述
				}else if(BaConfig.getSyncDataThreshold(getActivity())==60){
					pref.setSummary(getString(
							StringRes.sync_data_threshold_summary,
							getString(StringRes.one_hour)));//显示文字描述
				}else if(BaConfig.getSyncDataThreshold(getActivity())==30){
					pref.setSummary(getString(
							StringRes.sync_data_threshold_summary,
							getString(StringRes.thirty_mins)));//显示文字描述
				}
			}
		}
		return apply;
	}

	/**
	 * Only the summary changes here; returning true in every case lets the preference take the new
	 * value.
	 */
	public boolean onStorageLowPreferenceChange(Context ctx, String key,
			Preference pref, Object newValue) {
		if ("sc_storage_low_threshold".equals(key)) {
			if (pref instanceof ListPreference
					&& newValue instanceof String) {
				String strValue = (String) newValue;
				ListPreference lpref = (ListPreference) pref;
				lpref.setSummary(getString(StringRes.sc_settings_storage_low_summary, strValue + "％"));
			}
		}

		return true;
	}

	/**
	 * Besides updating the summary, the parsed value is copied into DataStorage, because
	 * initNotifySettings reads the threshold from there. For example, "90" shows 90 with a percent
	 * sign and stores 90, while "0" shows the never text. Other keys and non-String values are
	 * ignored but still accepted.
	 */
	public boolean onNotifyPreferenceChange(Context ctx, String key,
			Preference pref, Object newValue) {
		if ("notify_threshold".equals(key)) {
			if (pref instanceof ListPreference
					&& newValue instanceof String) {
				String strValue = (String) newValue;
				// Integer.valueOf throws NumberFormatException for a non-numeric string.
				int value = Integer.valueOf(strValue);
				ListPreference lpref = (ListPreference) pref;
				if(value == 0){
					final String never = getString(ResourceIds.StringRes.dm_settings_never);
					lpref.setSummary(getString(StringRes.dm_settings_notify_summary, never));
				}else{
					lpref.setSummary(getString(StringRes.dm_settings_notify_summary, strValue + "％"));
				}
				DataStorage.putInt(ctx, "notify_threshold", value);
			}
		}

		return true;
	}

	@Override
	public void onAttach(final Context context) {
		// These fields are assigned on attach, which Android runs before onCreate, so they are set
		// before the init methods below.
		super.onAttach(context);
		featureKeys = "so";
		preferencesXml = XmlRes.ba_preference_settings;
		screenTitle = context.getString(StringRes.bo_settings_title);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The three sections are set up independently; each one skips itself when detached or when
		// its feature is unavailable or disabled.
		initBatterySettings();
		initStorageSettings();
		initNotifySettings();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returns false when detached or for a key without a handler, so those changes are
		// rejected; otherwise the handler's result decides.
		String key = preference.getKey();
		boolean ret = false;
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if ("pre_auto_extend".equals(key)
					|| "pre_auto_extend_threshold".equals(key)
					|| "pre_sync_data_threshold".equals(key)) {
				ret = onBatteryPreferenceChange(activity, key, preference,
						newValue);
			} else if ("sc_storage_low_threshold".equals(key)) {
				ret = onStorageLowPreferenceChange(activity, key, preference,
						newValue);
			} else if ("notify_threshold".equals(key)) {
				ret = onNotifyPreferenceChange(activity, key, preference,
						newValue);
			}
		}

		return ret;
	}
}
