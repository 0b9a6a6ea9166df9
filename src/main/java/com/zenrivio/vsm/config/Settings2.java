package com.zenrivio.vsm.config;

import android.content.Context;

import com.zenrivio.resources.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The virus scan settings: an INI file ("SETTINGS", "SCAN", "UPDATE", "APP" sections) in the
 * config folder, first made from the packaged raw resource vsm_appcfg.
 */
public class Settings2 {
    private static Settings2 instance = null;

    public interface SettingsListener {
        void onSettingChanged(String key, String value);
    }

    /**
     * A schedule (when: interval 2 = daily, 3 = weekly, trigger day and time in seconds of the
     * day) and a scan profile (what: apps, messages, file index 1 = SD card, 2 = media, 3 = whole
     * device, 4 = browsePath).
     */
    public static class ScheduleConfig {
        public boolean enabled = true;
        public int interval = 2;
        public int triggerDay = 1;
        public long triggerTime = 0;
        public boolean timeShifted = false;
        public boolean scanApp = true;
        public boolean scanMsg = false;
        public boolean scanOas = false;
        public int scanFileIndex = 0;
        public String browsePath = null;
    }

    private final Context context;
    private final VsmConfigFile file;
    private final List<SettingsListener> listeners = new CopyOnWriteArrayList<SettingsListener>();

    private Settings2(Context context) {
        this.context = context.getApplicationContext();
        String path = ConfigPaths.getConfigDir(this.context) + getFileName();
        if (!new File(path).isFile()) {
            extractDefaults(path);
        }
        file = new VsmConfigFile(path);
    }

    public static synchronized Settings2 getInstance(Context context) {
        if (instance == null) {
            instance = new Settings2(context);
        }
        return instance;
    }

    private void extractDefaults(String path) {
        new File(path).getParentFile().mkdirs();
        try {
            InputStream in = context.getResources().openRawResource(R.raw.vsm_appcfg);
            OutputStream out = new FileOutputStream(path);
            try {
                byte[] buf = new byte[4096];
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // starts empty; every read gives its default
        }
    }

    public String getFileName() {
        return "vsm_appcfg.ini";
    }

    /**
     * Adds the keys of another settings file that this one lacks.
     */
    public void load(String path) {
        for (Map.Entry<String, Map<String, String>> s : new VsmConfigFile(path).getSections().entrySet()) {
            for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                if (file.getValue(s.getKey(), e.getKey()) == null) {
                    file.setValue(s.getKey(), e.getKey(), e.getValue());
                }
            }
        }
        file.save();
    }

    public void clear() {
        file.clear();
        String path = file.getPath();
        new File(path).delete();
        extractDefaults(path);
        load(path);
    }

    public void registerListener(SettingsListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(SettingsListener listener) {
        listeners.remove(listener);
    }

    public void addListener(SettingsListener listener) {
        registerListener(listener);
    }

    public void removeListener(SettingsListener listener) {
        unregisterListener(listener);
    }

    public String getString(String section, String key) {
        return file.getValue(section, key);
    }

    public String getString(String section, String key, String defValue) {
        String v = getString(section, key);
        return (v == null) ? defValue : v;
    }

    public boolean getBoolean(String section, String key, boolean defValue) {
        String v = getString(section, key);
        return (v == null) ? defValue : Boolean.parseBoolean(v);
    }

    public int getInt(String section, String key, int defValue) {
        try {
            String v = getString(section, key);
            return (v == null) ? defValue : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLong(String section, String key, long defValue) {
        try {
            String v = getString(section, key);
            return (v == null) ? defValue : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Stores the value and tells the listeners when it changed.
     *
     * @return true when the value changed.
     */
    public boolean setValue(String section, String key, String value) {
        String old = getString(section, key);
        if (value == null ? old == null : value.equals(old)) {
            return false;
        }
        file.setValue(section, key, value);
        file.save();
        for (SettingsListener l : listeners) {
            l.onSettingChanged(key, value);
        }
        return true;
    }

    public boolean set(String section, String key, String value) {
        return setValue(section, key, value);
    }

    public boolean setString(String section, String key, String value) {
        return setValue(section, key, value);
    }

    public boolean putString(String section, String key, String value) {
        return setValue(section, key, value);
    }

    public void setState(int state) {
        setValue("APP", "State", Integer.toString(state));
    }

    /**
     * The on-demand scan profile: 0 quick, 1 full, 2 custom.
     */
    public int getScanType() {
        return getInt("SETTINGS", "OdsType", 0);
    }

    /**
     * The on-demand scan's profile: a quick scan covers apps, a full scan apps, messages and the
     * whole device, a custom scan what the settings name.
     */
    public ScheduleConfig getScheduleConfig() {
        ScheduleConfig c = new ScheduleConfig();
        c.scanOas = isCloudScanEnabled();
        switch (getScanType()) {
        case 1:
            c.scanMsg = Customization.getInstance(context).hasMessageFunctionality();
            c.scanFileIndex = 3;
            break;
        case 2:
            c.scanApp = getBoolean("SETTINGS", "PackageScan", true);
            c.scanMsg = getBoolean("SETTINGS", "MessageScan", true);
            c.scanFileIndex = getBoolean("SETTINGS", "FilesScan", true)
                    ? getInt("SETTINGS", "OdsScanPathIndex", 3) : 0;
            c.browsePath = getString("SETTINGS", "OdsScanPathReal", "/");
            break;
        default:
            break;
        }
        return c;
    }

    public ScheduleConfig getScanConfig() {
        return getScheduleConfig();
    }

    /**
     * Chooses the on-demand profile; a custom profile stores its choices.
     */
    public void setScanConfig(int type, ScheduleConfig config) {
        if (type == 2 && config != null) {
            setValue("SETTINGS", "PackageScan", Boolean.toString(config.scanApp));
            setValue("SETTINGS", "MessageScan", Boolean.toString(config.scanMsg));
            setValue("SETTINGS", "OdsScanPathIndex", Integer.toString(config.scanFileIndex));
            if (config.browsePath != null) {
                setValue("SETTINGS", "OdsScanPathReal", config.browsePath);
            }
        }
        setValue("SETTINGS", "OdsType", Integer.toString(type));
    }

    public void applyScanConfig(int type, ScheduleConfig config) {
        setScanConfig(type, config);
    }

    private ScheduleConfig readSchedule(String prefix, int defInterval) {
        ScheduleConfig c = new ScheduleConfig();
        c.enabled = getBoolean("SETTINGS", prefix + "Switch", true);
        c.interval = getInt("SETTINGS", prefix + "Interval", defInterval);
        c.triggerDay = getInt("SETTINGS", prefix + "TriggerDate", 1);
        c.triggerTime = getInt("SETTINGS", prefix + "TriggerTime", 0);
        return c;
    }

    private void writeSchedule(String prefix, ScheduleConfig c) {
        setValue("SETTINGS", prefix + "Switch", Boolean.toString(c.enabled));
        setValue("SETTINGS", prefix + "Interval", Integer.toString(c.interval));
        setValue("SETTINGS", prefix + "TriggerDate", Integer.toString(c.triggerDay));
        setValue("SETTINGS", prefix + "TriggerTime", Long.toString(c.triggerTime));
    }

    public ScheduleConfig getUpdateSchedule() {
        return readSchedule("Osu", 2);
    }

    public void setUpdateSchedule(ScheduleConfig config) {
        writeSchedule("Osu", config);
    }

    /**
     * The scheduled scan: its schedule, covering apps, messages and the whole device.
     */
    public ScheduleConfig getScanSchedule() {
        ScheduleConfig c = readSchedule("Oss", 3);
        c.scanMsg = true;
        c.scanOas = true;
        c.scanFileIndex = 3;
        return c;
    }

    public void setScanSchedule(ScheduleConfig config) {
        writeSchedule("Oss", config);
    }

    public ScheduleConfig getOssScheduleConfig() {
        return getScanSchedule();
    }

    /**
     * The signature list's URL on the update server.
     */
    public String getUpdateServer() {
        return getString("UPDATE", "Server");
    }

    public String getUpdateSource() {
        return getUpdateServer();
    }

    /**
     * The engine's URL on the update server, or null to update the signatures only.
     */
    public String getUpdateSettings() {
        return getString("UPDATE", "EngineServer");
    }

    public String getUpdateMode() {
        return getUpdateSettings();
    }

    public String getUpdateChannel() {
        return getUpdateSettings();
    }

    public boolean isCloudScanEnabled() {
        return getBoolean("SETTINGS", "CloudScan", true);
    }

    /**
     * Managed (MDM) settings: the user may not change them.
     */
    public boolean isManaged() {
        return getBoolean("SETTINGS", "Managed", false);
    }

    public boolean isReadOnly() {
        return isManaged();
    }

    public boolean isLocked() {
        return isManaged();
    }

    public boolean isScanDisabled() {
        return getBoolean("SETTINGS", "ScanDisabled", false);
    }

    public boolean isSettingsHidden() {
        return getBoolean("SETTINGS", "SettingsHidden", false);
    }

    /**
     * How much automatic protection is on: 0 = all (real-time scan, scheduled scan and scheduled
     * update), 1 = limited (real-time scan without one of the schedules), 2 = off (no real-time
     * scan).
     */
    public int getProtectionLevel() {
        if (!getBoolean("SETTINGS", "OasSwitch", true)) {
            return 2;
        }
        return (getBoolean("SETTINGS", "OssSwitch", true) && getBoolean("SETTINGS", "OsuSwitch", true)) ? 0 : 1;
    }
}
