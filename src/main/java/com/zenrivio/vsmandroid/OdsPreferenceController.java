/*
 * Drives the on-demand scan settings screen by reading the stored scan type, app, message and path
 * options from the "SETTINGS" section of Settings2, showing them on the fragment's preferences and
 * writing user changes back. Building through create runs initPreferences. It stores message-scan
 * support and phone-service presence in static flags, which the save and enable methods check
 * later. The three scan-type radios behave as one group: picking one registers a scan config,
 * re-checks the radios and saves the type index. A path choice arrives either as the path
 * preference's change value or as a picker result passed to onActivityResult.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.telephony.TelephonyManager;

import com.zenrivio.fragment.FragmentActivityEx;
import com.zenrivio.resources.R;
import com.zenrivio.utils.JniSafeCalls;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.config.Settings2.ScheduleConfig;

/**
 * On-Demand Scan Preference Controller
 */
public class OdsPreferenceController implements Preference.OnPreferenceClickListener,
        PreferenceHandler {
    private Context context = null;
    private SettingsBaseFragment fragment = null;
    private Preference.OnPreferenceChangeListener changeListener = null;
    private Settings2 config = null;
    private ScheduleConfig scanSettings = null;
    /**
     * Static, so the values are shared by every instance. initPreferences overwrites them on each
     * construction, and the message-scan steps skip the message option when support is false or
     * noPhoneService is true.
     */
    private static boolean messageScanSupported = true;
    private static boolean noPhoneService = false;

    /**
     * The context comes from the fragment's activity, so the fragment must be attached.
     * initPreferences runs last because it needs config, fragment and listener already set.
     */
    private OdsPreferenceController(SettingsBaseFragment fr, Preference.OnPreferenceChangeListener listener) {
        this.context = fr.getActivity();
        this.config = Settings2.getInstance(this.context);
        this.scanSettings = new ScheduleConfig();
        this.fragment = fr;
        this.changeListener = listener;
        initPreferences();
    }

    public static OdsPreferenceController create(SettingsBaseFragment fr, Preference.OnPreferenceChangeListener listener) {
        return new OdsPreferenceController(fr, listener);
    }
    
    /**
     * Maps a stored type index to the radio group: 0 quick, 1 full, 2 custom.
     */
    private void updateScanTypeRadios(int position) {
        RadioButtonPreference quickScan = (RadioButtonPreference) fragment
                .findPreference("pref_ods_quick_scan");
        RadioButtonPreference fullScan = (RadioButtonPreference) fragment
                .findPreference("pref_ods_full_scan");
        RadioButtonPreference customScan = (RadioButtonPreference) fragment
                .findPreference("pref_ods_custom_scan");
        // Uses the quick radio's listener as a marker, so the listeners are attached to all three
        // radios only on the first call.
        if (quickScan.getOnPreferenceChangeListener() == null) {
            quickScan.setOnPreferenceChangeListener(changeListener);
            fullScan.setOnPreferenceChangeListener(changeListener);
            customScan.setOnPreferenceChangeListener(changeListener);
        }
        if (position == 0) {
            quickScan.setChecked(true);
            fullScan.setChecked(false);
            customScan.setChecked(false);
        } else if (position == 1) {
            quickScan.setChecked(false);
            fullScan.setChecked(true);
            customScan.setChecked(false);
        } else if (position == 2) {
            quickScan.setChecked(false);
            fullScan.setChecked(false);
            customScan.setChecked(true);
        } else {
            // Any other index, for example -1 or 3, shows full scan.
            quickScan.setChecked(false);
            fullScan.setChecked(true);
            customScan.setChecked(false);
        }
    }
    
    /**
     * Display the current path for scan.
     */
    private void updatePathSummary(CustomScanFilePreference pref, int pathIndex) {
        Resources res = fragment.getResources();
        String labels[] = res.getStringArray(R.array.vsm_array_scan_pathes_title);
        String customPath = getScanPath();
        String summary = null;
        // Index 4 is the custom path, so its summary is the real path itself. For example, with no
        // stored path it is "/". Any other index is looked up in the label array and must be in
        // range.
        if (pathIndex == 4) {
            summary = customPath;
        } else {
            summary = labels[pathIndex];
        }
     
        // The preference receives both the index and the current custom path, even when a label is
        // shown.
        ScanPathInfo infoObject = new ScanPathInfo(pathIndex, customPath);
        pref.setPathInfo(infoObject);

        String msg = res.getString(R.string.vsm_ods_file_scan_summary, summary);
        pref.setSummary(msg);
    }
    
    /**
     * prefKey is the config key and keyID is the preference key. The stored boolean defaults to
     * true when absent.
     */
    private void setupCheckBox(String prefKey, String keyID, boolean enabled) {
        CheckBoxPreference pref = (CheckBoxPreference) fragment
                .findPreference(keyID);
        boolean isOdsPackageScan = config.getBoolean("SETTINGS",
                prefKey, true);
        pref.setOnPreferenceChangeListener(changeListener);
        pref.setChecked(isOdsPackageScan);
        pref.setEnabled(enabled);
    }

    private void applyScanEnabled(boolean enabled) {
        //Init App Scan
        setupCheckBox("PackageScan",
                "pref_key_ods_app", enabled);
        
        //MESSAGE SCANNING
        if(messageScanSupported && !noPhoneService) {
            // Set up only while the message option still exists, because initPreferences removes
            // it otherwise.
            setupCheckBox("MessageScan", 
                    "pref_key_ods_msg", enabled);
        }
        
        //Get Scan Path Index
        int pathIndex = config.getInt("SETTINGS",
                "OdsScanPathIndex", 3);
    
        CustomScanFilePreference pref = (CustomScanFilePreference) fragment
                .findPreference("pref_key_ods_path");
        pref.setFragment(fragment);
        pref.setActivity((FragmentActivityEx) fragment.getActivity());
        pref.setOnPreferenceChangeListener(changeListener);
        pref.setEnabled(enabled);
        // A click refreshes the summary from the stored index.
        pref.setOnPreferenceClickListener(this);
        
        updatePathSummary(pref, pathIndex);
    }
    
    private void initPreferences() {
        PreferenceCategory cat = (PreferenceCategory) fragment
                .findPreference("pref_category_ods");
        
        messageScanSupported = Customization.getInstance(null)
                .isFeatureSupported(Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN);
        
        //check for phone service enabled
        TelephonyManager tmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Phone service counts as absent only when the radio reports no phone type and the device
        // also lacks the telephony feature.
        boolean telPhony = (tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        boolean hardwarePhony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        noPhoneService =  (!telPhony && !hardwarePhony);       
        
        //if no phone modify strings
        CheckBoxPreference quickScan = (CheckBoxPreference) fragment.findPreference("pref_ods_quick_scan");
        // Guards against the quick-scan preference being absent from the screen.
        if(quickScan != null) {
            if(noPhoneService) {
                quickScan.setSummary(R.string.vsm_ods_quick_scan_summary_no_sim);
            }
        }

        //If message scan is not supported or there is no phone service remove the option.
        if(!messageScanSupported || noPhoneService) {
            // Removes the message option so the screen cannot offer an unsupported setting.
            cat.removePreference(fragment.findPreference("pref_key_ods_msg"));
        }
        
        int odsScanTypeIndex = config.getInt("SETTINGS",
                "OdsType", 0);
        updateScanTypeRadios(odsScanTypeIndex);
        
        //Check the type of scan
        applyScanEnabled(odsScanTypeIndex == 2);
        
        // Runs after applyScanEnabled, so the enable state set here is the one that stays on all
        // scan controls. When scans are disabled, everything is greyed out. Otherwise controls are
        // enabled only when ScanUtils reports the scan as not idle.
        if(Settings2.getInstance(context).isScanDisabled()) {
            setScanControlsEnabled(false);
        } else {
            boolean odsIdle = ScanUtils.isScanIdle(this.context);
            setScanControlsEnabled(!odsIdle);
        }
    }

    /**
     * Stores the index as a string and sends no change notification, unlike the other save
     * methods.
     */
    private void saveScanType(int value) {
        config.setValue("SETTINGS",
                "OdsType", Integer.toString(value));
    }
    
    private void saveMessageScan(boolean checked) {
        if(messageScanSupported && !noPhoneService) {
            String strValue = Boolean.valueOf(checked).toString();
            // setValue reports whether the stored value changed, so notification 101 goes out only
            // on a real change.
            boolean isChanged = config.setValue("SETTINGS", 
                    "MessageScan", strValue);
            if (isChanged) {
                SettingsBaseFragment.notifySettingChanged(context, 101);
            }
        }
    }
    
    private void selectQuickScan() {
        Settings2.getInstance(this.context).setScanConfig(0, null);
    }

    private void savePathIndex(int pathIndex) {
        // -1 means no new index was chosen, so nothing is written or notified.
        if (pathIndex == -1) {
            return;
        }
        String strValue = Integer.valueOf(pathIndex).toString();
        boolean isChanged = config.setValue("SETTINGS",
                "OdsScanPathIndex", strValue);
        if (isChanged) {
            SettingsBaseFragment.notifySettingChanged(context, 106);
        }
    }
    
    private void savePackageScan(boolean checked) {
        String strValue = Boolean.valueOf(checked).toString();
        boolean isChanged = config.setValue("SETTINGS", 
                "PackageScan", strValue);
        if (isChanged) {
            SettingsBaseFragment.notifySettingChanged(context, 102);
        }
    }
    
    private void selectFullScan() {
        Settings2.getInstance(this.context).setScanConfig(1, null);
    }

    private void setScanControlsEnabled(boolean enable) {
        fragment.findPreference("pref_ods_quick_scan")
                .setEnabled(enable);
        fragment.findPreference("pref_ods_full_scan")
                .setEnabled(enable);
        fragment.findPreference("pref_ods_custom_scan")
                .setEnabled(enable);
        fragment.findPreference("pref_key_ods_path")
                .setEnabled(enable);
        fragment.findPreference("pref_key_ods_app")
                .setEnabled(enable);
        // Skips the message option when it was removed in initPreferences.
        if(messageScanSupported && !noPhoneService) {
            fragment.findPreference("pref_key_ods_msg")
                    .setEnabled(enable);
        }
    }
    
    /**
     * Copies the stored app flag, message flag, path index and real path into the reused
     * scanSettings object and registers it as config type 2. The quick and full selections pass
     * null instead.
     */
    private void selectCustomScan() {
        boolean packageScan = config.getBoolean("SETTINGS",
                "PackageScan", true);
        scanSettings.scanApp = packageScan;
        boolean messageScan = config.getBoolean(
                "SETTINGS",
                "MessageScan", true);
        scanSettings.scanMsg = messageScan;
        int pathIndex = config.getInt("SETTINGS",
                "OdsScanPathIndex", 3);
        scanSettings.scanFileIndex = pathIndex;
        scanSettings.enabled = true;
        scanSettings.browsePath = getScanPath();
        config.setScanConfig(2, scanSettings);
    }
    
    private String getScanPath() {
        // Falls back to "/" when no real path is stored.
        String ret = config.getString("SETTINGS",
                "OdsScanPathReal");
        if (ret == null)
            ret = "/";
        return ret;
    }

    /**
     * Re-syncs only the radios with the stored type. Path and checkbox summaries are left alone.
     */
    public void refresh() {
        int odsScanTypeIndex = config.getInt("SETTINGS",
                "OdsType", 0);
        updateScanTypeRadios(odsScanTypeIndex);
    }
    
    @Override
    public boolean onPreferenceClick(Preference pref) {
        int pathIndex = config.getInt("SETTINGS",
                "OdsScanPathIndex", 3);
        updatePathSummary((CustomScanFilePreference) pref, pathIndex);
        // Returning false leaves the click unhandled, so the preference's default click behaviour
        // still runs.
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false so other handlers can take them. This code returns true
        // whatever the result.
        if (requestCode != CustomScanFilePreference.REQUEST_CODE) {
            return false;
        }

        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String scanPath = data
                        .getStringExtra("retValue");
                // If the symlink cannot be resolved (null), the picked path is dropped.
                scanPath = JniSafeCalls.resolveSymLink(scanPath);
                if (scanPath != null) {
                    CustomScanFilePreference pref = (CustomScanFilePreference) fragment
                            .findPreference("pref_key_ods_path");
                    // Marks the picked folder as the custom path choice, index 4.
                    ScanPathInfo o = new ScanPathInfo(4, scanPath);
                    pref.setPathInfo(o);
                    pref.notifyChange();
                }
            }
        }

        return true;
    }
    
    @Override
    public boolean onPreferenceChange(Preference pref, Object objVal) {
        String key = pref.getKey();
        // For each radio, the scan config is registered first, then the radios are updated, then
        // the type index is saved.
        if (key.equals("pref_ods_quick_scan")) {
            selectQuickScan();
            updateScanTypeRadios(0);
            saveScanType(0);
        } else if (key.equals("pref_ods_full_scan")) {
            selectFullScan();
            updateScanTypeRadios(1);
            saveScanType(1);
        } else if (key.equals("pref_ods_custom_scan")) {
            selectCustomScan();
            updateScanTypeRadios(2);
            saveScanType(2);
        } else if (key.equals("pref_key_ods_app")) {
            // The change value is cast to Boolean, so it must be one.
            boolean checked = (Boolean)objVal;
            savePackageScan(checked);
        } else if (key.equals("pref_key_ods_msg")) {
            boolean checked = (Boolean)objVal;
            saveMessageScan(checked);
        } else if (key.equals("pref_key_ods_path")) {
            ScanPathInfo obj = (ScanPathInfo) objVal;
            int pathIndex = obj.index;
            savePathIndex(pathIndex);
            // The short-circuit writes the real path only for index 4. Notification 106 goes out
            // when the path actually changed.
            if (pathIndex == 4
                    && config.setValue("SETTINGS",
                            "OdsScanPathReal", obj.path)) {
                SettingsBaseFragment.notifySettingChanged(context, 106);
            }
            // For -1 the summary falls back to the stored index, for example 3 when none was ever
            // saved.
            if (pathIndex == -1) {
                pathIndex = config.getInt("SETTINGS",
                        "OdsScanPathIndex", 3);
            }
            updatePathSummary((CustomScanFilePreference) pref, pathIndex);
        } else {
            // Returns false for keys this controller does not own.
            return false;
        }
        return true;
    }

}
