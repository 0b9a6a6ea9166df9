package com.lorberia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.preference.PreferenceCategory;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.lorberia.utils.WearableDataSender;

/**
 * Wearable settings screen. Which categories and preferences appear depends on config flags,
 * licence and enable state of the lock and ws features, and user registration.
 */
public class WearSettingsManagerFragment extends PreferenceFragment
		implements Preference.OnPreferenceChangeListener {

	private static String NOTIFY_WATCH_KEY = "pref_wear_notify_watch";
	private static String VIBRATE_WATCH_KEY = "pref_wear_vibrate_watch";
	private static String LOCK_DEVICE_KEY = "pref_wear_lock_device";
	private static String SOUND_KEY = "pref_wear_sound";
	private static String NOTIFY_DEVICE_KEY = "pref_wear_notify_device";
	private static String WEAR_SETTINGS_KEY = "pref_wear_settings";
	private static String DISCONNECT_PHONE_KEY = "pref_wear_disconnect_phone_settings";
	private static String DISCONNECT_WATCH_KEY = "pref_wear_disconnect_watch_settings";
	private static String ADDITIONAL_SETTINGS_KEY = "pref_wear_additional_settings";

	private PreferenceCategory disconnectPhoneCategory;
	private PreferenceCategory disconnectWatchCategory;
	private PreferenceCategory additionalCategory;

	private OnOffPreference notifyWatchPref;
	private OnOffPreference vibrateWatchPref;
	private OnOffPreference lockDevicePref;
	private OnOffPreference soundPref;
	private OnOffPreference notifyDevicePref;
	private OnOffPreference wearSettingsPref;

	private boolean disconnectFeatureEnabled, notificationFeatureEnabled;
	private boolean wearEnabled = true;
	private boolean lockEnabled;
	private boolean lockLicensed;
	private boolean wsEnabled;
	private boolean wsLicensed;


	private PreferenceScreen screen;
	private int ACTION_NOTIFY = 0;
	private int ACTION_VIBRATE = 1;
	private boolean userRegistered;


	/**
	 * Update visibility of the wear pref Settings if the wear settings to disabled
	 */
	private void updatePreferenceVisibility(boolean isReportingRequired) {
		// Android calls onPreferenceChange before saving the new value. When isReportingRequired
		// is true, the stored value is still the old one and is inverted to get the new state.
		wearEnabled = readPref(WEAR_SETTINGS_KEY);
		if(isReportingRequired)
			wearEnabled = invert(wearEnabled);
		if(wearEnabled) {
			if (disconnectFeatureEnabled) {
				screen.addPreference(disconnectPhoneCategory);
				screen.addPreference(disconnectWatchCategory);
			}
			if (notificationFeatureEnabled) {
				if (MSSComponentConfig.EBO.isEnabledPersisted(getActivity())) {
					additionalCategory.setEnabled(MSSComponentConfig.EBO.isEnabled(getActivity()));
					screen.addPreference(additionalCategory);
				}
			}
		} else {
			// This also runs from updatePreferenceStates, so building the screen with the setting
			// off reports as well.
			reportWearableDisabled();
			if (disconnectFeatureEnabled) {
				screen.removePreference(disconnectPhoneCategory);
				screen.removePreference(disconnectWatchCategory);
			}
			if (notificationFeatureEnabled) {
				if (MSSComponentConfig.EBO.isEnabledPersisted(getActivity())) {
					screen.removePreference(additionalCategory);
				}
			}
		}
	}

	/**
	 * all pref settings are correct visible on creation
	 */
	private void updatePreferenceStates() {
		wearEnabled = readPref(WEAR_SETTINGS_KEY);
		if (disconnectFeatureEnabled) {
			screen.addPreference(disconnectPhoneCategory);
			screen.addPreference(disconnectWatchCategory);
		} else {
			screen.removePreference(disconnectPhoneCategory);
			screen.removePreference(disconnectWatchCategory);
		}

		if (notificationFeatureEnabled) {
			if (MSSComponentConfig.EBO.isEnabledPersisted(getActivity())) {
				screen.addPreference(additionalCategory);
				additionalCategory.setEnabled(MSSComponentConfig.EBO.isEnabled(getActivity()));
			} else {
				screen.removePreference(additionalCategory);
			}
		}

		/*
		For Lock Device Caterogory:
		Add lock device preference if user registered and lock feature enabled
		*/
		if ( lockLicensed && userRegistered) {
			// The lock preference is shown only when the feature is licensed and the user is
			// registered. If the feature is licensed but disabled, it appears greyed out.
			disconnectPhoneCategory.addPreference(lockDevicePref);
			if (lockEnabled) {
				lockDevicePref.setEnabled(true);
			} else {
				lockDevicePref.setEnabled(false);
			}
		}
		else {
			disconnectPhoneCategory.removePreference(lockDevicePref);
		}
		/*
		For Sound Device Caterogory:
		Add sound preference if user registered and ws feature enabled
		*/
		if (userRegistered && wsLicensed) {
			disconnectPhoneCategory.addPreference(soundPref);
			if (wsEnabled) {
				soundPref.setEnabled(true);
			} else {
				soundPref.setEnabled(false);
			}
		} else {
			disconnectPhoneCategory.removePreference(soundPref);
		}
		// Runs last, so a switched-off wear setting hides the categories added above.
		updatePreferenceVisibility(false);
	}

	/**
	 * Report when the watch disconnect notification gets disabled.
	 *
	 */
	private void handlePhoneDisconnectChange() {
		// Inverted because the listener runs before the new value is stored. false here means the
		// user just switched it off.
		boolean notifyPhoneDisconnectPref = invert(readPref(NOTIFY_WATCH_KEY));
		/**
		 * If user explicitly disable this preference, report this disabled state.
		 */
		if (!notifyPhoneDisconnectPref) {
			reportWatchDisconnectNotifyDisabled();
		}
	}

	private void handleDeviceNotifyChange() {
		boolean isDeviceNotifyPrefEnabled = invert(readPref(NOTIFY_DEVICE_KEY));
		/**
		 * If user explicitly disable this preference, report this disabled state.
		 */
		if (!isDeviceNotifyPrefEnabled) {
			reportDeviceDisconnectNotifyDisabled();
		}
	}

	private void pushWearNotificationSettings() {
		WearableDataSender sender = WearableDataSender.getInstance();
		// Same pre-save inversion. When wear is being turned off, both notify and vibrate are sent
		// as false.
		if (invert(readPref(WEAR_SETTINGS_KEY))) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// These two keys default to true when never stored. readPref would default them to
			// false.
			boolean notifyWatch = pref.getBoolean("pref_wear_notify_watch",true);
			boolean vibrateWatch = pref.getBoolean("pref_wear_vibrate_watch",true);
			sender.sendNotificationSettings(getActivity(),notifyWatch,vibrateWatch);
		} else {
			sender.sendNotificationSettings(getActivity(),false,false);
		}
	}

	private void reportWearableDisabled() {
		ReportManager2 reportManager2 = new ReportManagerDelegate(getActivity());
		if (reportManager2.isAvailable2()) {
			Report report = ReportBuilder.create("event");

			report.putField("event", "settings_wearable_disabled");
			report.putField("category", "Settings");
			report.putField("action", "Wearable Disabled");
			report.putField("feature", "General");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			report.putField("screen", "Settings - Wearable");
			report.putField("desired", "false");

			reportManager2.report2(report);
		}
	}

	private void reportDeviceDisconnectNotifyDisabled() {
		ReportManager2 reportManager2 = new ReportManagerDelegate(getActivity());
		if (reportManager2.isAvailable2()) {
			Report report = ReportBuilder.create("event");

			report.putField("event", "settings_wearable_disconnet_notify_disabled");
			report.putField("category", "Settings");
			report.putField("action", "Wearable Disconnect Notification Disabled");
			report.putField("feature", "General");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			report.putField("screen", "Settings - Wearable");
			report.putField("label", "Device");
			report.putField("desired", "false");

			reportManager2.report2(report);
		}
	}

	private void reportWatchDisconnectNotifyDisabled() {
		ReportManager2 reportManager2 = new ReportManagerDelegate(getActivity());
		if (reportManager2.isAvailable2()) {
			Report report = ReportBuilder.create("event");

			report.putField("event", "settings_wearable_disconnet_notify_disabled");
			report.putField("category", "Settings");
			report.putField("action", "Wearable Disconnect Notification Disabled");
			report.putField("feature", "General");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			report.putField("screen", "Settings - Wearable");
			report.putField("label", "Wearable");
			report.putField("desired", "false");

			reportManager2.report2(report);
		}
	}

	/**
	 * Returns false for a key that has never been stored.
	 */
	private boolean readPref(String key) {
		boolean b =  PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean(key, false);

		return b;
	}

	private boolean invert(boolean b){
		return !b;
	}


	private void initViews() {

		ConfigManager configManager = ConfigManager.getInstance(getActivity());

		disconnectFeatureEnabled = configManager
				.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_DISCONNECT);

		notificationFeatureEnabled = configManager
				.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_NOTIFICATION);

		userRegistered = PreferenceUtils.getBoolean(getActivity(),
				"user_registered");

		wearSettingsPref = (OnOffPreference) findPreference(WEAR_SETTINGS_KEY);

		disconnectPhoneCategory = (PreferenceCategory) findPreference(DISCONNECT_PHONE_KEY);

		disconnectWatchCategory = (PreferenceCategory) findPreference(DISCONNECT_WATCH_KEY);

		additionalCategory = (PreferenceCategory) findPreference(ADDITIONAL_SETTINGS_KEY);

		notifyWatchPref = (OnOffPreference) findPreference(NOTIFY_WATCH_KEY);

		vibrateWatchPref = (OnOffPreference) findPreference(VIBRATE_WATCH_KEY);

		notifyDevicePref = (OnOffPreference) findPreference(NOTIFY_DEVICE_KEY);

		lockDevicePref = (OnOffPreference) findPreference(LOCK_DEVICE_KEY);

		soundPref = (OnOffPreference) findPreference(SOUND_KEY);

		lockEnabled = new ComponentRegistrar(getActivity())
				.isEnabled( getActivity().getString(ResourceIds.StringRes.feature_lock));

		lockLicensed = new ComponentRegistrar(getActivity())
				.isFeatureEnabled( getActivity().getString(ResourceIds.StringRes.feature_lock));

		wsEnabled = new ComponentRegistrar(getActivity())
				.isEnabled( getActivity().getString(ResourceIds.StringRes.feature_ws));

		wsLicensed = new ComponentRegistrar(getActivity())
				.isFeatureEnabled( getActivity().getString(ResourceIds.StringRes.feature_ws));

		screen = getPreferenceScreen();

	}


	/**
	 * Sets the feature name, the preferences resource and the title.
	 *
	 * @param context
	 *            , {@link Context}
	 */
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		featureKeys = "mms_wearable";
		preferencesXml = ResourceIds.XmlRes.preference_wear_settings;

		screenTitle = context.getText(ResourceIds.StringRes.wear_manager);
	}

	/**
	 * Looks up the preferences, updates their states and registers the change
	 * listeners.
	 *
	 * @param savedInstanceState
	 *            a reference to a Bundle object
	 *
	 */
	@Override
	protected void onCreatePreferences(Bundle savedInstanceState) {
		super.onCreatePreferences(savedInstanceState);
		// initViews fills the fields and categories that updatePreferenceStates uses, so it must
		// run first.
		initViews();
		updatePreferenceStates();
		// The lock and sound preferences get no listener, so changing them triggers nothing here.
		wearSettingsPref.setOnPreferenceChangeListener(this);
		notifyWatchPref.setOnPreferenceChangeListener(this);
		vibrateWatchPref.setOnPreferenceChangeListener(this);
		notifyDevicePref.setOnPreferenceChangeListener(this);
	}

	/**
	 * Flips only the value being changed, because the stored one is still the pre-change value.
	 * Any which other than 0 or 1 sends both values unchanged.
	 */
	private void updateWearSettings(int which) {

		StateManager stateManager = StateManager.getInstance(getActivity());

		boolean notify = stateManager.isWearNotifyWatchEnabled();
		boolean vibrate = stateManager.isWearVibrateWatchEnabled();

		if (which == ACTION_NOTIFY) {
			notify = !notify;
		}
		else if (which == ACTION_VIBRATE) {
			vibrate = !vibrate;
		}


		WearableDataSender.getInstance().sendNotificationSettings(getActivity(), notify, vibrate);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		if (preference == notifyWatchPref) {
			handlePhoneDisconnectChange();
			updateWearSettings(ACTION_NOTIFY);
		} else if (preference == notifyDevicePref) {
			handleDeviceNotifyChange();
		} else if (preference == vibrateWatchPref) {
			updateWearSettings(ACTION_VIBRATE);
		} else if (preference == wearSettingsPref) {
			pushWearNotificationSettings();
			updatePreferenceVisibility(true);
		}
		// Always true, so every change is saved.
		return true;
	}
}
