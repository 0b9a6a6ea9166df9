package com.zenrivio.android.mmssuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.wifi.impl.monitor.ArpTableMonitor;
import com.zenrivio.app.MainActivity;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.monitor.TopAppMonitorTest;
import com.zenrivio.resources.R;
import com.zenrivio.wifi.WiFiRiskManager;
import com.zenrivio.wifi.storage.WiFiStorageAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SAScreensTest {
    public static TextView findText(View view, String prefix) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the preference row showing this title, as the user would. */
    public static void tapPreference(View root, String title) {
        View row = findText(root, title);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainTileOpensTheSaScreenAndItsAutoSettingsAndSettingsTurnProtectionOnAndOff() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        String on = app.getString(R.string.mms_main_current) + app.getString(R.string.state_on);
        String off = app.getString(R.string.mms_main_current) + app.getString(R.string.state_off);
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main")).setup();
        MainActivity main = mainController.get();
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        View tile = findText(root, app.getString(R.string.mms_sa_main_title));
        ((View) tile.getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // Without the accessibility service the browser can't be watched: web protection shows off
        // and the screen opens the accessibility guide.
        TextView saRow = findText(root, off);
        assertEquals("mcafee.intent.action.accessibility_guide", shadowOf(app).getNextStartedActivity().getAction());

        TopAppMonitorTest.enableAccessibilityService(app);
        SAStorageAgent.getInstance(app).getEditor().putBoolean("protection", false).commit();
        ShadowLooper.idleMainLooper();
        saRow.performClick();
        ShadowLooper.idleMainLooper();
        Dialog autoSettings = ShadowDialog.getLatestDialog();
        assertTrue(autoSettings.isShowing());
        tapPreference(autoSettings.getWindow().getDecorView(), app.getString(R.string.sa_popup_settings_title));
        assertTrue(SAStorageAgent.getInstance(app).getBoolean("protection", false));
        assertEquals(on, saRow.getText().toString().trim());

        // The settings screen's web protection box: unchecking asks first, "Turn off" turns it off.
        ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class,
                new Intent("mcafee.intent.action.settings.sa")).setup();
        SettingsActivity settings = settingsController.get();
        ShadowLooper.idleMainLooper();
        tapPreference(settings.getWindow().getDecorView(), app.getString(R.string.sa_popup_settings_title));
        assertTrue(SAStorageAgent.getInstance(app).getBoolean("protection", false));
        Dialog confirm = ShadowDialog.getLatestDialog();
        findText(confirm.getWindow().getDecorView(), app.getString(R.string.btn_turn_off)).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(SAStorageAgent.getInstance(app).getBoolean("protection", true));
        assertEquals(off, saRow.getText().toString().trim());
        settingsController.pause().stop().destroy();
        mainController.pause().stop().destroy();
    }

    @Test
    public void saScreenRemindsOfWifiProtectionAndItsAutoSettingsTurnItOn() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        TopAppMonitorTest.enableAccessibilityService(app);
        SAStorageAgent.getInstance(app).getEditor().putBoolean("protection", true).commit();
        WiFiStorageAgent.getSharedStorage(app).getEditor().putBoolean("WiFiprotection", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main")).setup();
        View root = controller.get().getWindow().getDecorView();
        ((View) findText(root, app.getString(R.string.mms_sa_main_title)).getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        String wifiOff = app.getString(R.string.wifi_popup_settings_pref_title) + app.getString(R.string.state_off);
        TextView wifiRow = findText(root, wifiOff);

        // Web protection is on and Wi-Fi protection off: the screen opens the Wi-Fi auto-settings.
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        tapPreference(reminder.getWindow().getDecorView(), app.getString(R.string.wifi_protection_switch));
        assertTrue(WiFiStorageAgent.getSharedStorage(app).getBoolean("WiFiprotection", false));
        assertEquals(app.getString(R.string.wifi_popup_settings_pref_title) + app.getString(R.string.state_on),
                wifiRow.getText().toString().trim());
        controller.pause().stop().destroy();
    }

    @Test
    public void keepingWifiProtectionOnInTheSettingsConfirmationKeepsItScanning() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        WiFiStorageAgent.getSharedStorage(app).getEditor().putBoolean("WiFiprotection", true).commit();
        WiFiRiskManager.getInstance(app).startMonitoring();
        WiFiRiskManager.getInstance(app).startScanning();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent("mcafee.intent.action.settings.sa")).setup();
        ShadowLooper.idleMainLooper();
        tapPreference(controller.get().getWindow().getDecorView(), app.getString(R.string.wifi_protection_switch));
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.btn_let_on)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(WiFiStorageAgent.getSharedStorage(app).getBoolean("WiFiprotection", false));
        assertTrue(ArpTableMonitor.getInstance(app).isRealTimeEnabled());

        // "Turn off" clears the flag and stops the scanning.
        tapPreference(controller.get().getWindow().getDecorView(), app.getString(R.string.wifi_protection_switch));
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.btn_turn_off)).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(WiFiStorageAgent.getSharedStorage(app).getBoolean("WiFiprotection", true));
        assertFalse(ArpTableMonitor.getInstance(app).isRealTimeEnabled());
        controller.pause().stop().destroy();
    }
}
