/*
 * Reads and writes on-access scan, scheduled scan and scheduled update settings in the shared
 * Settings2 store, all under the SETTINGS section. Setters store string values, and the
 * is...Enabled getters parse them back, using defaults when a key is missing. The two import
 * methods copy the packaged vsm_appcfg resource to a temporary file in the config directory, copy
 * each key present there into Settings2, and then delete the file. Update imports also randomize
 * the update trigger time afterwards. Turning on-access scanning on may also switch on its package
 * and message sub-scanners.
 */
package com.zenrivio.scanreport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.vsm.config.ConfigPaths;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.config.VsmConfigFile;
import com.zenrivio.vsmandroid.UpdateScheduler;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class ScanSettings {
    private static final String TAG_SETTINGS = "SSControl_Settings";
    private Context appContext = null;
    private Settings2 vsmConfig = null;

    public ScanSettings(Context ctx){
        appContext = ctx.getApplicationContext();
        vsmConfig = Settings2.getInstance(appContext);
    }

    /**
     * Message scanning counts as disabled when the customization feature is off or when the device
     * reports no telephony feature. The emulator model names "sdk" and "google_sdk" are treated as
     * having telephony.
     */
    private boolean isMessageScanDisabled() {
        // No message scan when the customization doesn't support it.
        boolean disable = !Customization.getInstance((Context) null)
                .isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN);
        if (disable) {
            return true;
        }

        // No message scan without telephony hardware, except on the emulator models.
        PackageManager pm = appContext.getPackageManager();
        boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                || Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk");
        return !hasTelephony;
    }
    
    /**
     * Builds the path by plain concatenation, so the name is appended directly to whatever
     * getConfigDir returns.
     */
    VsmConfigFile openConfig(String name) {
        String fullPath = ConfigPaths.getConfigDir(appContext) + name;
        return new VsmConfigFile(fullPath);
    }
    
    /**
     * A null result means the key is unset, which the is...Enabled methods turn into their
     * defaults.
     */
    String readSetting(String section, String key) {
        return vsmConfig.getString(section, key);
    }
    
    
    public void refreshUpdateSettings() {
        importUpdateSettings();
    }
    
    /**
     * The stored values are offset from the arguments: interval is stored plus 2 and weekday plus
     * 1. For hour 14 and minute 30, the trigger time is (14*60+30)*60 = 52200 seconds.
     */
    public void setScheduledUpdate(int interval, int weekday, int hour, int minute) {
        Settings2 settings = Settings2.getInstance(appContext);
        Settings2.ScheduleConfig sch = settings.getUpdateSchedule();
        sch.interval = interval + 2;
        sch.triggerDay = weekday+1;
        // Time of day in seconds
        sch.triggerTime = (hour*60 + minute)*60;
        settings.setUpdateSchedule(sch);
        
        if (Log2.isLoggable(TAG_SETTINGS, Log.DEBUG)) {
            Log2.debug(TAG_SETTINGS, "setScheduledUpdate \n\t interval = "
                    + (interval + 2) + "\n\t weekDay = " + (weekday + 1)
                    + "\n\t hour = " + hour + "\n\t minute = " + minute);
        }
    }

    public void writeSetting(String section, String key, String value) {
        Settings2.getInstance(appContext).setString(section, key, value);
    }
    
    public void setOasEnabled(boolean isEnable) {
        // Nothing is written when the requested state matches the current one, so the sub-scanner
        // keys change only on an actual off-to-on switch.
        if(isOasEnabled() != isEnable) {
            writeSetting("SETTINGS", "OasSwitch", Boolean.toString(isEnable));
            
            if (isEnable) {
                // Enable the sub-scanners only if none of them has been set before.
                boolean isPkgSet = vsmConfig.getBoolean("SETTINGS", "PackageScan", false);
                if (isMessageScanDisabled()) {
                    if (!isPkgSet) {
                        writeSetting("SETTINGS", "PackageScan", Boolean.toString(isEnable));
                    }
                } else {
                    boolean isMsgSet = vsmConfig.getBoolean("SETTINGS", "MessageScan", false);
                    if (!isPkgSet && !isMsgSet) {
                        writeSetting("SETTINGS", "PackageScan", Boolean.toString(isEnable));
                        writeSetting("SETTINGS", "MessageScan", Boolean.toString(isEnable));
                    }
                }
            }
        }
    }
    
    public void refreshScanSettings() {
        importScanSettings();
    }
    
    /**
     * Uses the same encoding as setScheduledUpdate but writes to the scan schedule; for example,
     * weekday 0 is stored as triggerDay 1.
     */
    public void setScheduledScan(int interval, int weekday, int hour, int minute) {
        Settings2 settings = Settings2.getInstance(appContext);
        Settings2.ScheduleConfig sch = settings.getScanSchedule();
        sch.interval = interval + 2;
        sch.triggerDay = weekday+1;
        // Time of day in seconds
        sch.triggerTime = (hour*60 + minute)*60;
        settings.setScanSchedule(sch);
        
        if (Log2.isLoggable(TAG_SETTINGS, Log.DEBUG)) {
            Log2.debug(TAG_SETTINGS, "setScheduledScan \n\t interval = "
                    + (interval + 2) + "\n\t weekDay = " + (weekday + 1)
                    + "\n\t hour = " + hour + "\n\t minute = " + minute);
        }
    }
    
    public void setOssEnabled(boolean isEnable) {
        writeSetting("SETTINGS", "OssSwitch", Boolean.toString(isEnable));
    }
    
    void importUpdateSettings() {
        String tempFileName = newConfigFileName();
        // The packaged config is copied into the config directory under a temporary name so that
        // VsmConfigFile can read it from a file path.
        FileUtils.copyRawResource(appContext, ConfigPaths.getConfigDir(appContext), tempFileName, ResourceIds.raw.vsm_appcfg);
        VsmConfigFile config = openConfig(tempFileName);

        // Only keys present in the packaged file are copied; a missing key leaves the current
        // Settings2 value as it is.
        String oss = config.getValue("SETTINGS", "OssSwitch");
        if (oss != null) {
            writeSetting("SETTINGS", "OssSwitch", oss);
        }
        String ossInterval = config.getValue("SETTINGS", "OssInterval");
        if (ossInterval != null) {
            writeSetting("SETTINGS", "OssInterval", ossInterval);
        }
        String ossTriggerDate = config.getValue("SETTINGS", "OssTriggerDate");
        if (ossTriggerDate != null) {
            writeSetting("SETTINGS", "OssTriggerDate", ossTriggerDate);
        }
        String ossTriggerTime = config.getValue("SETTINGS", "OssTriggerTime");
        if (ossTriggerTime != null) {
            writeSetting("SETTINGS", "OssTriggerTime", ossTriggerTime);
        }
        
        String osu = config.getValue("SETTINGS", "OsuSwitch");
        if (osu != null) {
            writeSetting("SETTINGS", "OsuSwitch", osu);
        }
        String osuInterval = config.getValue("SETTINGS", "OsuInterval");
        if (osuInterval != null) {
            writeSetting("SETTINGS", "OsuInterval", osuInterval);
        }
        String osuTriggerDate = config.getValue("SETTINGS", "OsuTriggerDate");
        if (osuTriggerDate != null) {
            writeSetting("SETTINGS", "OsuTriggerDate", osuTriggerDate);
        }
        String osuTriggerTime = config.getValue("SETTINGS", "OsuTriggerTime");
        if (osuTriggerTime != null) {
            writeSetting("SETTINGS", "OsuTriggerTime", osuTriggerTime);
        }
        
        // Delete temp file
        File file = new File(ConfigPaths.getConfigDir(appContext) + tempFileName);
        file.delete();
        
        // Randomize Update Trigger time 
        UpdateScheduler.getInstance(appContext).randomizeTriggerTime();
    }
    
    public void setOsuEnabled(boolean isEnable) {
        writeSetting("SETTINGS", "OsuSwitch", Boolean.toString(isEnable));
    }
    
    public void importScanSettings() {
        String tempFileName = newConfigFileName();
        FileUtils.copyRawResource(appContext, ConfigPaths.getConfigDir(appContext), tempFileName, ResourceIds.raw.vsm_appcfg);
        VsmConfigFile config = openConfig(tempFileName);
        
        String oas = config.getValue("SETTINGS", "OasSwitch");
        if (oas != null) {
            writeSetting("SETTINGS", "OasSwitch", oas);
        }
        
        // MessageScan is imported only when the customization supports message scanning; otherwise
        // the stored value is left untouched.
        if (Customization.getInstance((Context) null)
                .isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN)) {
            String ms = config.getValue("SETTINGS", "MessageScan");
            if(ms != null) {
                writeSetting("SETTINGS", "MessageScan", ms);
            }
        }
        
        String ps = config.getValue("SETTINGS", "PackageScan");
        if(ps != null) {
            writeSetting("SETTINGS", "PackageScan", ps);
        }
        
        String pupScan = config.getValue("SETTINGS", "PupScan");
        if(pupScan != null) {
            writeSetting("SETTINGS", "PupScan", pupScan);
        }
        
        //Delete temp file
        File file = new File(ConfigPaths.getConfigDir(appContext) + tempFileName);
        file.delete(); 
    }
    
    /**
     * A missing OasSwitch counts as enabled. Otherwise the stored string is parsed, so any value
     * other than a case-insensitive "true" means disabled.
     */
    public boolean isOasEnabled() {
        boolean result = true;
        String value = readSetting("SETTINGS", "OasSwitch");
        if(value != null) {
            result = Boolean.parseBoolean(value);
        }
        return result;
    }
    
    public boolean isOssEnabled() {
        boolean result = true;
        String value = readSetting("SETTINGS", "OssSwitch");
        if(value != null) {
            result = Boolean.parseBoolean(value);
        }else {
            String ossInterval = vsmConfig.getString("SETTINGS", "OssInterval");
            // Without an OssSwitch, an OssInterval that is missing or equal to 1 means disabled,
            // and any other integer means enabled. For example, "3" gives true. A non-numeric
            // interval makes parseInt throw NumberFormatException.
            if(ossInterval == null  || Integer.parseInt(ossInterval) == 1) {
                result = false;
            }
        }
        return result;
    }
    
    public boolean isOsuEnabled() {
        boolean result = true;
        String value = readSetting("SETTINGS", "OsuSwitch");
        if(value != null) {
            result = Boolean.parseBoolean(value);
        }else {
            String osuInterval = vsmConfig.getString("SETTINGS", "OsuInterval");
            // Same fallback as isOssEnabled, applied to OsuSwitch and OsuInterval.
            if(osuInterval == null  || Integer.parseInt(osuInterval) == 1) {
                result = false;
            }
        }
        return result;
    } 
    
    String newConfigFileName() {
        StringBuffer sb = new StringBuffer("cfg_");
        // nameUUIDFromBytes is deterministic, so the name depends only on the millisecond
        // timestamp: two calls in the same millisecond produce the same file name.
        sb.append(UUID.nameUUIDFromBytes(Long.toString(new Date().getTime()).getBytes()).toString());
        return sb.toString();
    }
}
