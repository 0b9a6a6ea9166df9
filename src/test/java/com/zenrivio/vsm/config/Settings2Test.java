package com.zenrivio.vsm.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrivio.vsm.config.Settings2.ScheduleConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan settings: packaged defaults, change notices, and the scan profiles they give.
 */
@RunWith(RobolectricTestRunner.class)
public class Settings2Test {
    @Test
    public void defaultsChangesAndProfiles() {
        Settings2 s = Settings2.getInstance(RuntimeEnvironment.getApplication());
        s.clear();
        assertTrue(s.getBoolean("SETTINGS", "OasSwitch", false));
        assertEquals(2, s.getUpdateSchedule().interval);
        final List<String> changes = new ArrayList<String>();
        Settings2.SettingsListener l = new Settings2.SettingsListener() {
            public void onSettingChanged(String key, String value) {
                changes.add(key + "=" + value);
            }
        };
        s.registerListener(l);
        assertTrue(s.setValue("SETTINGS", "ScanAction", "1"));
        assertFalse(s.setValue("SETTINGS", "ScanAction", "1"));
        assertEquals("[ScanAction=1]", changes.toString());
        s.unregisterListener(l);

        ScheduleConfig quick = s.getScheduleConfig();
        assertTrue(quick.scanApp);
        assertEquals(0, quick.scanFileIndex);
        s.setScanConfig(1, null);
        assertEquals(3, s.getScheduleConfig().scanFileIndex);
        ScheduleConfig custom = new ScheduleConfig();
        custom.scanApp = false;
        custom.scanFileIndex = 4;
        custom.browsePath = "/sdcard/Download";
        s.setScanConfig(2, custom);
        ScheduleConfig read = s.getScheduleConfig();
        assertFalse(read.scanApp);
        assertEquals(4, read.scanFileIndex);
        assertEquals("/sdcard/Download", read.browsePath);
    }
}
