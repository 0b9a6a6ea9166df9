/*
 * Shows and edits the security scan settings, which are kept in the Settings2 singleton under the
 * "SETTINGS" group. onActivityCreated gets Settings2 and the "vsm.cfg" storage and then runs
 * initPreferences, which finds the checkboxes and schedule entries, loads their stored values and
 * applies the profile and managed locks. User edits arrive in onPreferenceChange, which writes
 * them back, recomputes OdsType and may open dialog 0 before real-time scanning is turned off.
 * Between onResume and onPause the fragment listens to both stores, and each notification re-runs
 * refreshPreferenceStates on the UI thread to resync checkboxes, titles and summaries.
 */
package com.zenrivio.vsm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.app.AppDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.ProfileConfig;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.storage.PrefStorage;
import com.zenrivio.vsmandroid.DeviceFeatures;
import com.zenrivio.vsmandroid.EntryPreference;

import java.util.Calendar;

/**
 * Acts as its own listener for checkbox changes, config storage changes and Settings2 changes, so
 * every callback below runs against this one fragment's fields.
 */
public class VSMSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        EditableStorage.ChangeListener, Settings2.SettingsListener {
    public static String sCachedId = null;
    /**
     * Checkbox tied to the "OasSwitch" setting, which the dialog and comments here treat as
     * real-time scanning.
     */
    private CheckBoxPreference oasSwitchPref;
    private CheckBoxPreference packageScanPref;
    private CheckBoxPreference messageScanPref;
    /**
     * Stays null while message scanning is hidden. refreshPreferenceStates can create it later, so
     * every use checks for null first.
     */
    private CheckBoxPreference filesScanPref;
    private CheckBoxPreference pupScanPref;
    private CheckBoxPreference actionSummaryPref;
    /**
     * initPreferences always sets this to null after removing the quarantine category, so the
     * null-guarded branches that use it do not run after that.
     */
    private CheckBoxPreference quarantinePref;
    /**
     * Assigned in onActivityCreated. Almost every method here reads it without a null check, so
     * none of them may run before that point.
     */
    Settings2 settings = null;
    /**
     * The "vsm.cfg" storage. It is watched for the message-functionality key between onResume and
     * onPause.
     */
    private EditableStorage configStore = null;
    /**
     * Filled by initScanActions. Each key in it is overwritten with the ScanAction value when the
     * action-summary checkbox changes.
     */
    private ScanAction[] scanActions = null;
    /**
     * Set when the user unchecks the real-time switch itself, so that turning it off through the
     * dialog does not also clear the last scan target. For example, with OAS on and only
     * PackageScan on, unchecking the switch sets this flag, and "turn off" then writes only
     * OasSwitch=false. If the dialog was opened by unchecking package scan instead, the flag is
     * false and PackageScan is cleared as well.
     */
    private boolean ignoreOasChange = false;
    /**
     * Posted through runOnUiThread by both listener callbacks, so refreshes from background
     * notifications touch the views only on the UI thread.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable can run after being queued, so it does nothing when getActivity() gives null at
            // that time.
            if (getActivity() != null) {
                refreshPreferenceStates();
            }
        }
    };
    /**
     * Index 0 is the scheduled scan entry, 1 the scheduled update entry and 2 the scan profile
     * entry. Other methods address these slots by number.
     */
    protected ScheduleEntry[] scheduleEntries = null;

    /**
     * Reads one boolean setting and pairs it with the on/off color and label used in the schedule
     * entry titles.
     */
    private StatusInfo buildStatus(String group, String key, boolean defaultVal) {
        final StatusInfo status = new StatusInfo();

        status.enabled = settings.getBoolean(group, key, defaultVal);
        if (status.enabled) {
            status.colorRes = R.color.tef_pref_on_color;
            status.label = getResources().getString(R.string.vsm_on);
        } else {
            status.colorRes = R.color.red;
            status.label = getResources().getString(R.string.vsm_off);
        }
        return status;
    }

    /**
     * Builds both the title ("title" plus on/off status) and the summary ("summary" plus when it
     * runs) for one schedule entry, using the setting keys passed in for its switch, interval,
     * time and weekday.
     */
    private void updateScheduleEntry(Preference pref, String group, String interval, String timeTrigger, String weeklyTrigger, int summaryRes,
            int titleRes) {
        String summary;
        // The group argument is a key name inside "SETTINGS" such as "OssSwitch", not a group, and
        // it is read with default false.
        StatusInfo status = buildStatus("SETTINGS", group, false);
        Resources res = getResources();
        if (pref.isEnabled()) {
            // Masking with 0xffffff drops the alpha byte so the color is passed as 24-bit RGB,
            // e.g. 0xFF4CAF50 becomes 0x4CAF50. A disabled preference gets the plain label with no
            // color markup.
            String onoff = res.getString(R.string.vsm_on_off_status, getResources().getColor(status.colorRes) & 0xffffff, status.label);
            pref.setTitle(res.getString(titleRes) + onoff);
        } else {
            pref.setTitle(res.getString(titleRes) + status.label);
        }

        summary = res.getString(summaryRes);
        if (status.enabled) {
            // An interval of 3, which is also the default, selects the weekly wording. Any other
            // value falls to the daily wording.
            int trigger = settings.getInt("SETTINGS", interval, 3);
            // The trigger time is stored as seconds since midnight and formatted by formatTime.
            String str = getTimeSetting("SETTINGS", timeTrigger);

            if (trigger == 3) {
                // The weekday is 1-based: the default 1 reads days[0]. A stored value outside 1 to
                // the array length would index out of bounds.
                int day = settings.getInt("SETTINGS", weeklyTrigger, 1);
                String[] days = res.getStringArray(R.array.vsm_array_week_days);
                summary += res.getString(R.string.vsm_scheduled_summary_weekly, days[day - 1], str);
            } else {
                summary += res.getString(R.string.vsm_scheduled_summary_daily, str);
            }
        } else {
            summary += res.getString(R.string.vsm_scheduled_summary_never);
        }

        pref.setSummary(summary);
    }

    /**
     * Saves FilesScan directly when the storage permissions are already held. Otherwise it asks
     * for them, and the result alone decides the checkbox state and the saved value, so newStatus
     * is ignored on that path.
     */
    private void applyFilesScan(Boolean newStatus) {
        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (!PermissionUtil.hasAllRuntimePermissions(getContext(), permissions)) {
            ((BaseActivity) getActivity()).requestPermissions(permissions, new BaseActivity.PermissionCallback() {
                @Override
                public void onPermissionsResult(String[] permissions, boolean[] grantResults, String[] deniedPermissions,boolean[] alwaysDenied) {
                    // Granted only if every requested permission was granted. One denial unchecks
                    // the box and saves false.
                    boolean granted = PermissionUtil.allTrue(grantResults);
                    filesScanPref.setChecked(granted);
                    Settings2.getInstance(getActivity()).set("SETTINGS", "FilesScan", Boolean.toString(granted));
                    // OdsType is recomputed here because FilesScan is written only in this
                    // callback when a prompt was needed, and the caller's own updateOdsType may
                    // run before that write.
                    updateOdsType();
                }
            });

        } else {
            Settings2.getInstance(getActivity()).set("SETTINGS", "FilesScan", Boolean.toString(newStatus));
        }
    }

    /**
     * Enables or disables the scan options as a group, then re-applies the managed lock. The lock
     * must come last so that enabled=true cannot unlock a managed configuration. The profile entry
     * in slot 2 and the quarantine checkbox are left untouched.
     */
    private void setScanOptionsEnabled(boolean enabled) {
        // scheduled scan and scheduled update entries
        for (int i = 0; i < 2; i++) {
            // Only slots 0 and 1 are changed, and their preferences are dereferenced without a
            // null check.
            scheduleEntries[i].preference.setEnabled(enabled);
        }

        // scan options
        oasSwitchPref.setEnabled(enabled);
        packageScanPref.setEnabled(enabled);
        if (messageScanPref != null) {
            messageScanPref.setEnabled(enabled);
        }
        pupScanPref.setEnabled(enabled);
        filesScanPref.setEnabled(enabled);
        actionSummaryPref.setEnabled(enabled);

        // keep the options disabled while the settings are locked
        lockScanOptionsIfManaged();
    }

    /**
     * Its return value becomes the result of onPreferenceChange, and false rejects the checkbox
     * change. The count check below uses stored values from before the change. For example, with
     * OAS on and only MessageScan true, unchecking message scan gives count 1, opens the dialog,
     * writes nothing and keeps the box checked.
     */
    private boolean applyScanPreferenceChange(String key, Object newValue) {
        boolean oasEnabled = Settings2.getInstance(getActivity()).getBoolean("SETTINGS", "OasSwitch", false);
        // PUP scan is handled first and returns early, so it never counts as a real-time target
        // and never affects OdsType.
        if (key.equals("pref_key_enable_pup_scan")) {
            Settings2.getInstance(getActivity()).set("SETTINGS", "PupScan", Boolean.toString((Boolean) newValue));

            if (!(Boolean) newValue && getActivity() != null) {
                ReportManager2 reporter = new ReportManagerDelegate(getActivity().getApplicationContext());
                if (reporter.isAvailable2()) {
                    Report report = ReportBuilder.create("event");
                    report.putField("event", "settings_security_scan_options_changed");
                    report.putField("category", "Settings");
                    report.putField("action", "Scan Option Disabled");
                    report.putField("label", "Unwanted Apps");
                    report.putField("feature", "General");
                    report.putField("screen", "Settings - Security Scan");
                    report.putField("interactive", String.valueOf(true));;
                    report.putField("desired", String.valueOf(false));;
                    reporter.report2(report);
                }
            }

            return true;
        }

        // The dialog is only offered when real-time scanning is on and exactly one of the three
        // targets is stored on. With zero or several targets on, the change goes through.
        if (!(Boolean) newValue && oasEnabled) {
            boolean pInstall = settings.getBoolean("SETTINGS", "PackageScan", false);
            boolean sms = settings.getBoolean("SETTINGS", "MessageScan", false);
            boolean files = settings.getBoolean("SETTINGS", "FilesScan", false);
            int count = 0;

            if (pInstall) {
                count++;
            }
            if (sms) {
                count++;
            }
            if (files) {
                count++;
            }

            // turning off the last enabled real-time scan target asks to turn off real-time scan
            if (count == 1) {
                showOasOffDialog();
                return false;

            }
        }

        if (key.equals("pref_key_enable_package_scan")) {
            // A value equal to the stored one returns true at once, with no write, no report and
            // no OdsType update.
            if (settings.getBoolean("SETTINGS", "PackageScan", false) == (Boolean) newValue) {
                return true;
            }

            Settings2.getInstance(getActivity()).set("SETTINGS", "PackageScan", Boolean.toString((Boolean) newValue));

            if (!(Boolean) newValue && getActivity() != null) {
                ReportManager2 reporter = new ReportManagerDelegate(getActivity().getApplicationContext());
                if (reporter.isAvailable2()) {
                    Report report = ReportBuilder.create("event");
                    report.putField("event", "settings_security_scan_options_changed");
                    report.putField("category", "Settings");
                    report.putField("action", "Scan Option Disabled");
                    report.putField("label", "All Apps");
                    report.putField("feature", "General");
                    report.putField("screen", "Settings - Security Scan");
                    report.putField("interactive", String.valueOf(true));;
                    report.putField("desired", String.valueOf(false));;
                    reporter.report2(report);
                }
            }
        } else if (key.equals("pref_key_enable_message_scan")) {
            if (settings.getBoolean("SETTINGS", "MessageScan", false) == (Boolean) newValue) {
                return true;
            }

            Settings2.getInstance(getActivity()).set("SETTINGS", "MessageScan", Boolean.toString((Boolean) newValue));

            if (!(Boolean) newValue && getActivity() != null) {
                ReportManager2 reporter = new ReportManagerDelegate(getActivity().getApplicationContext());
                if (reporter.isAvailable2()) {
                    Report report = ReportBuilder.create("event");
                    report.putField("event", "settings_security_scan_options_changed");
                    report.putField("category", "Settings");
                    report.putField("action", "Scan Option Disabled");
                    report.putField("label", "Messages");
                    report.putField("feature", "General");
                    report.putField("screen", "Settings - Security Scan");
                    report.putField("interactive", String.valueOf(true));;
                    report.putField("desired", String.valueOf(false));;
                    reporter.report2(report);
                }
            }
        } else if (key.equals("pref_key_enable_files_scan")) {
            if (settings.getBoolean("SETTINGS", "FilesScan", false) == (Boolean) newValue) {
                return true;
            }

            // Enabling goes through applyFilesScan, which may prompt for permissions first.
            // Disabling needs no permission, so it is written directly.
            if ((Boolean) newValue) {
                applyFilesScan((Boolean) newValue);
            } else {

                Settings2.getInstance(getActivity()).set("SETTINGS", "FilesScan", Boolean.toString((Boolean) newValue));
            }

            if (!(Boolean) newValue && getActivity() != null) {
                ReportManager2 reporter = new ReportManagerDelegate(getActivity().getApplicationContext());
                if (reporter.isAvailable2()) {
                    Report report = ReportBuilder.create("event");
                    report.putField("event", "settings_security_scan_options_changed");
                    report.putField("category", "Settings");
                    report.putField("action", "Scan Option Disabled");
                    report.putField("label", "Files");
                    report.putField("feature", "General");
                    report.putField("screen", "Settings - Security Scan");
                    report.putField("interactive", String.valueOf(true));;
                    report.putField("desired", String.valueOf(false));;
                    reporter.report2(report);
                }
            }
        }

        // Runs after any accepted package, message or files change, so OdsType follows the new
        // combination of targets.
        updateOdsType();
        return true;
    }

    /**
     * Only ever disables. When settings are not managed it leaves the current enabled states as
     * they are.
     */
    private void lockScanOptionsIfManaged() {
        // This local shadows the field but fetches the same singleton.
        Settings2 settings = Settings2.getInstance(getActivity());
        if (settings.isManaged()) {
            oasSwitchPref.setEnabled(false);
            packageScanPref.setEnabled(false);
            if (messageScanPref != null) {
                messageScanPref.setEnabled(false);
            }
            pupScanPref.setEnabled(false);
            filesScanPref.setEnabled(false);
            actionSummaryPref.setEnabled(false);
        }
    }

    /**
     * The value paired with each key is not written by onPreferenceChange, which writes the
     * ScanAction value to every key instead.
     */
    private void initScanActions() {
        scanActions = new ScanAction[4];
        scanActions[0] = new ScanAction("OdsScanAction", 104);
        scanActions[1] = new ScanAction("OasScanAction", 210);
        scanActions[2] = new ScanAction("OssScanAction", 308);
        scanActions[3] = new ScanAction("EndProtectionAction", 503);
    }

    /**
     * The keys must match the preference keys in the XML. initPreferences passes each class name
     * to EntryPreference.setFragmentClass and fills in the preference afterwards.
     */
    private void initScheduleEntries() {
        scheduleEntries = new ScheduleEntry[3];
        scheduleEntries[0] = new ScheduleEntry("pref_key_oss_entry", "com.zenrivio.vsmandroid.ScheduledScanSettingsFragment", null);
        scheduleEntries[1] = new ScheduleEntry("pref_key_osu_entry", "com.zenrivio.vsmandroid.ScheduledUpdateSettingsFragment", null);
        scheduleEntries[2] = new ScheduleEntry("pref_key_scan_profile_entry", "com.zenrivio.vsmandroid.VsmProfileDialogFragment", null);
    }

    /**
     * Resyncs the whole screen from Settings2 after a settings or storage notification and on
     * resume. The first step reapplies the profile lock. The later steps only run for preferences
     * that exist.
     */
    private void refreshPreferenceStates() {
        if (PrefStorage.getBoolean(getActivity(), "enable_vsm_profile", false)) {
            int profile = ProfileConfig.getProfile(getActivity());
            // Only profile 2 keeps the options editable, and updateScanProfileSummary shows that
            // profile with the custom strings.
            if (profile != 2) {
                setScanOptionsEnabled(false);
            } else {
                setScanOptionsEnabled(true);
            }
        } else {
            setScanOptionsEnabled(true);
        }

        if (oasSwitchPref != null) {
            boolean value = settings.getBoolean("SETTINGS", "OasSwitch", true);
            oasSwitchPref.setChecked(value);
        }

        if (packageScanPref != null) {
            boolean value = settings.getBoolean("SETTINGS", "PackageScan", true);
            packageScanPref.setChecked(value);
        }

        if (messageScanPref != null) {
            boolean value = settings.getBoolean("SETTINGS", "MessageScan", true);
            messageScanPref.setChecked(value);
        }

        if (pupScanPref != null) {
            boolean value = settings.getBoolean("SETTINGS", "PupScan", true);
            pupScanPref.setChecked(value);
        }

        if (filesScanPref != null) {
            boolean value = settings.getBoolean("SETTINGS", "FilesScan", true);
            filesScanPref.setChecked(value);
        }

        if (actionSummaryPref != null) {
            int value = settings.getInt("SETTINGS", "ScanAction", 1);
            actionSummaryPref.setChecked(value == 0);
        }

        if (quarantinePref != null) {
            boolean value = settings.getBoolean("SETTINGS", "Quarantine", true);
            quarantinePref.setChecked(value);
        }

        // Only entries whose preference was found are refreshed. The profile entry's key refreshes
        // all three summaries, so the scan and update summaries are rebuilt twice in one pass.
        if (scheduleEntries != null) {
            for (int i = 0; i < 3; i++) {
                ScheduleEntry entry = scheduleEntries[i];
                if (entry.preference != null) {
                    refreshEntrySummary(entry.key);
                }
            }
        }

        // Covers message scanning becoming available after initPreferences removed it, for example
        // after the has_message_functionality storage change. The checkbox is built by hand at
        // order 2 in the manual scan category, with this fragment as its listener.
        if (!isMessageScanHidden() && messageScanPref == null) {
            messageScanPref = new com.zenrivio.preference.CheckBoxPreference(getActivity());
            messageScanPref.setKey("pref_key_enable_message_scan");
            messageScanPref.setSummary(R.string.vsm_settings_message_scan_summary);
            messageScanPref.setTitle(R.string.vsm_settings_message_scan_title);
            messageScanPref.setOrder(2);
            PreferenceCategory category = (PreferenceCategory) findPreference("pref_cate_manual_scan_settings");
            category.addPreference(messageScanPref);
            messageScanPref.setOnPreferenceChangeListener(this);
            boolean messageValue = settings.getBoolean("SETTINGS", "MessageScan", true);
            messageScanPref.setChecked(messageValue);
        }
    }

    /**
     * Slot 0 with the scheduled scan keys.
     */
    private void updateScheduledScanSummary() {
        updateScheduleEntry(scheduleEntries[0].preference, "OssSwitch", "OssInterval", "OssTriggerTime",
                "OssTriggerDate", R.string.vsm_scheduled_scan_summary, R.string.vsm_scheduled_scan_title);
    }

    /**
     * Slot 1 with the scheduled update keys.
     */
    private void updateScheduledUpdateSummary() {
        updateScheduleEntry(scheduleEntries[1].preference, "OsuSwitch", "OsuInterval", "OsuTriggerTime",
                "OsuTriggerDate", R.string.vsm_scheduled_update_summary, R.string.vsm_scheduled_update_title);
    }

    /**
     * Profile 0 uses the performance strings and profile 1 the security strings. Any other value,
     * including 2, keeps the custom defaults. The chosen summary is formatted into the title, and
     * the tip becomes the summary.
     */
    private void updateScanProfileSummary() {
        int profile = ProfileConfig.getProfile(getActivity());
        int summaryId = R.string.vsm_scan_profile_custom_s;
        int tipId = R.string.vsm_scan_profile_custom_tip;
        String summary;
        String title;

        if (profile == 0) {
            summaryId = R.string.vsm_scan_profile_performance_s;
            tipId = R.string.vsm_scan_profile_performance_tip;
        } else if (profile == 1) {
            summaryId = R.string.vsm_scan_profile_security_s;
            tipId = R.string.vsm_scan_profile_security_tip;
        }

        summary = getResources().getString(summaryId);
        title = getResources().getString(R.string.vsm_scan_profile_title, summary);
        scheduleEntries[2].preference.setTitle(title);
        scheduleEntries[2].preference.setSummary(tipId);
    }

    /**
     * Makes sure real-time scanning starts with at least one target before OasSwitch is set. Files
     * scan is not considered. With message scan shown and both package and message off, both
     * become true. With it hidden, only PackageScan is forced on.
     */
    private void enableOas() {
        boolean pInstall = settings.getBoolean("SETTINGS", "PackageScan", false);

        if (messageScanPref == null) {
            if (!pInstall) {
                settings.set("SETTINGS", "PackageScan", "true");
            }

        } else {
            boolean sms = settings.getBoolean("SETTINGS", "MessageScan", false);
            if(!(pInstall || sms)) {
                settings.set("SETTINGS", "PackageScan", "true");
                settings.set("SETTINGS", "MessageScan", "true");
            }
        }

        Settings2.getInstance(getActivity()).set("SETTINGS", "OasSwitch", "true");
    }

    private void disableOas() {
        Settings2.getInstance(getActivity()).set("SETTINGS", "OasSwitch", Boolean.FALSE.toString());
    }

    /**
     * Derives OdsType from the three targets: all three on gives "1", package alone gives "0", and
     * every other mix gives "2". For example, package plus files gives "2", and so does nothing
     * enabled.
     */
    private void updateOdsType() {
        String value;
        int type;
        boolean packageScan = settings.getBoolean("SETTINGS", "PackageScan", false);
        boolean sms = settings.getBoolean("SETTINGS", "MessageScan", false);
        boolean files = settings.getBoolean("SETTINGS", "FilesScan", false);

        if (packageScan && sms && files) {
            type = 1;
        } else if (packageScan && !sms && !files) {
            type = 0;
        } else {
            type = 2;
        }

        value = Integer.toString(type);
        settings.set("SETTINGS", "OdsType", value);
    }

    /**
     * Id 0 is the only id that onCreateDialog builds itself.
     */
    private void showOasOffDialog() {
        showDialog(0);
    }

    /**
     * Hidden when the customization turns the feature off, or when the device reports no message
     * functionality and its model is not one of the emulator names "sdk" or "google_sdk".
     */
    private boolean isMessageScanHidden() {
        return !Customization.getInstance((Context)null).isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN)
                || !(DeviceFeatures.getInstance(getActivity()).hasMessageFunctionality() || Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk"));
    }

    /**
     * Any key other than the scan and update keys, in practice the profile entry, refreshes all
     * three summaries.
     */
    private void refreshEntrySummary(String key) {
        if (key.equals("pref_key_oss_entry")) {
            updateScheduledScanSummary();
        } else if (key.equals("pref_key_osu_entry")) {
            updateScheduledUpdateSummary();
        } else {
            updateScanProfileSummary();
            updateScheduledUpdateSummary();
            updateScheduledScanSummary();
        }
    }

    /**
     * Applies the dialog choice. "Turn off" unchecks and clears OasSwitch. Unless the switch
     * itself opened the dialog, it also clears the single remaining target and recomputes OdsType.
     * "Keep on" only resets the flag, because the triggering change was already rejected by
     * onPreferenceChange.
     */
    private void applyOasSwitch(boolean oasOn) {
        Context context = getActivity();

        if (!oasOn && context != null) {
            oasSwitchPref.setChecked(false);
            disableOas();
            if (ignoreOasChange) {
                ignoreOasChange = false;
            } else {
                boolean pInstall = settings.getBoolean("SETTINGS", "PackageScan", false);
                boolean sms = settings.getBoolean("SETTINGS", "MessageScan", false);
                boolean files = settings.getBoolean("SETTINGS", "FilesScan", false);
                int count = 0;
                if (pInstall) {
                    count++;
                }
                if (sms) {
                    count++;
                }
                if (files) {
                    count++;
                }

                // When exactly one target is on, it is the one whose unchecking opened the dialog,
                // so that target is the one cleared.
                if (count == 1) {
                    if (pInstall) {
                        Settings2.getInstance(context).set("SETTINGS", "PackageScan", Boolean.FALSE.toString());
                    } else if (sms) {
                        Settings2.getInstance(context).set("SETTINGS", "MessageScan", Boolean.FALSE.toString());
                    } else if (files) {
                        Settings2.getInstance(context).set("SETTINGS", "FilesScan", Boolean.FALSE.toString());
                    }
                    updateOdsType();
                }
            }
        } else {
            ignoreOasChange = false;
          }
    }

    /**
     * Runs once from onActivityCreated. It binds each preference in the XML to this fragment,
     * loads stored values and removes the parts that do not apply. Nothing happens if the fragment
     * has no activity.
     */
    private void initPreferences() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            initScanActions();
            initScheduleEntries();
            // The line limit comes from a resource so that long schedule summaries wrap the same
            // way on every entry.
            int maxLine = getResources().getInteger(R.integer.vsm_pref_max_summary_line);
            for (int i = 0; i < 3; i++) {
                ScheduleEntry entry = scheduleEntries[i];
                EntryPreference pref = (EntryPreference) findPreference(entry.key);

                if (pref != null) {
                    pref.setMaxSummaryLines(maxLine);
                    pref.setFragmentClass(entry.fragmentClass);
                    pref.setActivity(activity);

                    // Kept so that later refreshes can update this entry without looking it up
                    // again.
                    scheduleEntries[i].preference = pref;
                    refreshEntrySummary(entry.key);
                }
            }
            // The profile entry is dereferenced without a null check, so its key has to be present
            // in the XML.
            scheduleEntries[2].preference.setIndicatorEnabled(false);
            // When the profile feature is off, the whole profile category is removed, but slot 2
            // still holds its preference, so summary updates keep running on the detached object.
            boolean isProfileEnable = PrefStorage.getBoolean(activity, "enable_vsm_profile", false);
            if (!isProfileEnable) {
                PreferenceScreen screen = (PreferenceScreen) findPreference("vsm_pref_main_screen_key");
                Preference profilePref = findPreference("pref_cate_scan_profile_settings");
                if (screen != null && profilePref != null) {
                    screen.removePreference(profilePref);
                }
            }

            // These checkbox lookups are cast and used directly, with no null check.
            oasSwitchPref = (CheckBoxPreference) findPreference("pref_key_enable_oas_switch");
            oasSwitchPref.setOnPreferenceChangeListener(this);
            boolean oasValue = settings.getBoolean("SETTINGS", "OasSwitch", true);
            oasSwitchPref.setChecked(oasValue);
            packageScanPref = (CheckBoxPreference) findPreference("pref_key_enable_package_scan");
            packageScanPref.setOnPreferenceChangeListener(this);
            boolean pkgValue = settings.getBoolean("SETTINGS", "PackageScan", true);
            packageScanPref.setChecked(pkgValue);

            // message scan
            messageScanPref = (CheckBoxPreference) findPreference("pref_key_enable_message_scan");
            if (!isMessageScanHidden()) {
                messageScanPref.setOnPreferenceChangeListener(this);
                boolean msgValue = settings.getBoolean("SETTINGS", "MessageScan",
                        true);
                messageScanPref.setChecked(msgValue);
            } else {
                PreferenceCategory category = (PreferenceCategory) findPreference("pref_cate_manual_scan_settings");
                if (category != null) {
                    category.removePreference(messageScanPref);
                }
                messageScanPref = null;
            }

            pupScanPref = (CheckBoxPreference) findPreference("pref_key_enable_pup_scan");
            pupScanPref.setOnPreferenceChangeListener(this);
            boolean pupValue = settings.getBoolean("SETTINGS", "PupScan", true);
            pupScanPref.setChecked(pupValue);

            filesScanPref = (CheckBoxPreference) findPreference("pref_key_enable_files_scan");
            filesScanPref.setOnPreferenceChangeListener(this);
            boolean flsValue = settings.getBoolean("SETTINGS", "FilesScan", true);
            filesScanPref.setChecked(flsValue);

            actionSummaryPref = (CheckBoxPreference) findPreference("pref_key_action_summary");
            actionSummaryPref.setOnPreferenceChangeListener(this);
            // ScanAction 0 means checked. Here a missing value defaults to 0, so the box starts
            // checked.
            int value = settings.getInt("SETTINGS", "ScanAction", 0);
            actionSummaryPref.setChecked(value == 0);

            // The quarantine category is always removed from the screen.
            Preference pref = findPreference("pref_cate_quarantine_settings");
            PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(pref);
            quarantinePref = null;

            // Same profile gate as in refreshPreferenceStates, applied after every checkbox field
            // is bound.
            if (isProfileEnable) {
                int profile = ProfileConfig.getProfile(activity);
                if (profile != 2) {
                    setScanOptionsEnabled(false);
                } else {
                    setScanOptionsEnabled(true);
                }
            } else {
                setScanOptionsEnabled(true);
            }
        }
    }

    /**
     * Registration happens here so that only a visible fragment reacts to changes. The refresh
     * picks up anything that changed while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        // These registrations are paired with the unregistrations in onPause().
        settings.registerListener(this);
        configStore.addListener(this);
        refreshPreferenceStates();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only the has_message_functionality key matters, because it decides whether the message scan
     * checkbox exists. Other keys are ignored.
     */
    @Override
    public void onStorageChanged(EditableStorage storage, String key) {
        if (TextUtils.equals(key, "has_message_functionality")) {
            Log2.debug("VSMSettingsFragment", "The storage of HAS_SMS_MMS_FUNCTIONALITY changed!");
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(refreshRunnable);
            }
        }
    }

    /**
     * Every notification triggers a full refresh, whatever setting changed. runOnUiThread keeps
     * the view updates on the UI thread.
     */
    @Override
    public void onSettingChanged(String name, String value) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(refreshRunnable);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A missing value reads as 0 and formats as midnight.
     */
    protected String getTimeSetting(String category, String key) {
        int value = settings.getInt(category, key, 0);

        return formatTime(value);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause(), mirroring the registrations made in onResume.
        settings.unregisterListener(this);
        configStore.removeListener(this);
        super.onPause();
    }

    /**
     * Tells the toolkit base class which feature key, screen title and preference XML this screen
     * uses.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        featureKeys = "vsm";
        screenTitle = context.getText(R.string.securityscan_string);
        preferencesXml = R.xml.vsm_settings_main;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is stored inverted from isMenuVisible() and inverted again before
        // setMenuVisibility(), so a missing key with default true leads to setMenuVisibility(false).
        outState.putBoolean("visibleState", !isMenuVisible());
    }

    /**
     * settings and configStore must be assigned before initPreferences, and onResume, which runs
     * later, relies on both.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        settings = Settings2.getInstance(getActivity());
        configStore = (EditableStorage) new StorageManagerDelegate(getActivity()).getStorage("vsm.cfg");
        initPreferences();

        if (savedInstanceState != null) {
            // Restores menu visibility only on re-creation. A fresh start keeps the default.
            setMenuVisibility(!savedInstanceState.getBoolean("visibleState", true));
        }
    }

    /**
     * Builds the "turn off real-time scan?" dialog for id 0 and passes other ids to the base
     * class. It cannot be cancelled by the back key or by touching outside, so one of the two
     * buttons always runs applyOasSwitch. removeDialog(0) drops the instance so the next
     * showDialog(0) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Activity activity = getActivity();
        if (id == 0 && activity != null) {
            AppDialog.DialogBuilder builder = new AppDialog.DialogBuilder(activity);
            builder.setMessage(R.string.vsm_query_oas_off_dialog_msg);
            builder.setCancelable(false);

            builder.setButtonOrientation(0);

            builder.setPositiveButton(R.string.btn_let_on, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    applyOasSwitch(true);
                    removeDialog(0);

                }
            });
            builder.setNegativeButton(R.string.btn_turn_off, 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    applyOasSwitch(false);
                    removeDialog(0);
                    if (getActivity() != null) {
                        ReportManager2 reporter = new ReportManagerDelegate(getActivity().getApplicationContext());
                        if (reporter.isAvailable2()) {
                            Report report = ReportBuilder.create("event");
                            report.putField("event", "settings_security_real_time_scan_enabled");
                            report.putField("category", "Settings");
                            report.putField("action", "Real-Time Scan Disabled");
                            report.putField("feature", "General");
                            report.putField("screen", "Settings - Security Scan");
                            report.putField("interactive", String.valueOf(true));
                            report.putField("desired", String.valueOf(false));
                            reporter.report2(report);
                        }
                    }
                }
            });
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Converts seconds since midnight into the locale's time format. For example, 30600 gives hour
     * 30600/3600 = 8 and minute (30600 % 3600)/60 = 30, which is 8:30 or 08:30. Leftover seconds
     * are dropped, and only hour and minute are set on the current date.
     */
    public String formatTime(int value) {
        int hourOfDay = value / 3600;
        int minute = value % 3600 / 60;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(getActivity()).format(calendar.getTime());
    }

    /**
     * Holder for the on/off state read by buildStatus, with its matching color resource and label.
     */
    private class StatusInfo {
        public int colorRes;
        public String label;
        public boolean enabled;
    }

    /**
     * Pairs a per-action setting key with a number. Only the key is used when the action summary
     * changes.
     */
    protected class ScanAction {
        public String key;
        public int value;

        public ScanAction(String key, int value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Links a schedule entry's preference key, the fragment class it opens and the bound
     * preference, which stays null until initPreferences finds it.
     */
    protected class ScheduleEntry {
        public String key;
        public String fragmentClass;
        public EntryPreference preference;

        public ScheduleEntry(String key, String fragmentClass, EntryPreference preference) {
            this.key = key;
            this.fragmentClass = fragmentClass;
            this.preference = preference;
        }
    }

    /**
     * Works in two passes. The first decides acceptance and writes most changes. The second writes
     * the action summary and quarantine values again, sends the notifications report, and returns
     * true for those keys. Every other key returns the first pass's result. Turning OAS on is
     * always accepted. Turning it off is accepted only if it was already stored off. Otherwise the
     * dialog opens and the change is rejected.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean consume = false;
        String prefKey = preference.getKey();
        if (prefKey.equals("pref_key_enable_oas_switch")) {
            if ((Boolean) newValue == true) {
                consume = true;
                enableOas();
            } else {
                boolean oas = Settings2.getInstance(getActivity()).getBoolean("SETTINGS", "OasSwitch", false);
                if (!oas) {
                    consume = true;
                } else {
                    ignoreOasChange = true;
                    showOasOffDialog();
                }
            }

        } else if (prefKey.equals("pref_key_enable_package_scan")
                || prefKey.equals("pref_key_enable_pup_scan")
                || prefKey.equals("pref_key_enable_message_scan")
                || prefKey.equals("pref_key_enable_files_scan")) {
            consume = applyScanPreferenceChange(prefKey, newValue);
        } else if (prefKey.equals("pref_key_action_summary")) {
            consume = true;

            // Checked maps to 0 and unchecked to 1, and the same value goes to ScanAction and to
            // each key in scanActions.
            int value = ((Boolean) newValue) ? 0 : 1;
            Settings2.getInstance(getActivity()).set("SETTINGS", "ScanAction", Integer.toString(value));
            for (ScanAction action : scanActions) {
                Settings2.getInstance(getActivity()).set("SETTINGS", action.key, Integer.toString(value));
            }

        } else if (prefKey.equals("pref_key_quarantine")) {
            consume = true;
            Settings2.getInstance(getActivity()).set("SETTINGS", "Quarantine", Boolean.toString((Boolean) newValue));
        }

        boolean result = true;

        if (prefKey.equals("pref_key_action_summary")) {
            int value = ((Boolean) newValue) ? 0 : 1;
            settings.set("SETTINGS", "ScanAction", Integer.toString(value));

            // The report is sent only when the box is unchecked, which gives value 1.
            if (value == 1 && getActivity() != null) {
                ReportManager2 reporter = new ReportManagerDelegate(getActivity().getApplicationContext());
                if (reporter.isAvailable2()) {
                    Report report = ReportBuilder.create("event");
                    report.putField("event", "settings_security_scan_notifications_disabled");
                    report.putField("category", "Settings");
                    report.putField("action", "Notifications Disabled");
                    report.putField("feature", "General");
                    report.putField("screen", "Settings - Security Scan");
                    report.putField("interactive", String.valueOf(true));
                    report.putField("desired", String.valueOf(false));
                    report.putField("userInitiated", String.valueOf(true));
                    reporter.report2(report);
                }
            }

            // Repeats the per-action writes from the first pass, and the boolean returned by set()
            // is not used.
            for (ScanAction action : scanActions) {
                if (settings.set("SETTINGS", action.key, Integer.toString(value))) {
                }
            }
        } else if (prefKey.equals("pref_key_quarantine")) {
            settings.set("SETTINGS", "Quarantine", Boolean.toString((Boolean) newValue));
        } else {
            // The OAS switch and the scan-target keys take the acceptance decided in the first
            // pass.
            result = consume;
        }
        return result;
    }

    /**
     * Returning false leaves click handling to the preference's default behavior.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
