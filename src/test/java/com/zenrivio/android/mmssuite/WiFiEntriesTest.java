package com.zenrivio.android.mmssuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.MainActivity;
import com.zenrivio.monitor.TopAppMonitorTest;
import com.zenrivio.resources.R;
import com.zenrivio.wifi.storage.WiFiStorageAgent;
import com.zenrivio.wifi.ui.ARPDetectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WiFiEntriesTest {
    private static <T> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            // A hidden pane of the main screen (the web security pane) holds fragments that are not on screen.
            if (f.isHidden()) continue;
            if (cls.isInstance(f) && f.isVisible()) return cls.cast(f);
            T child = find(f.getChildFragmentManager(), cls);
            if (child != null) return child;
        }
        return null;
    }

    @Test
    public void saScreenReportsWifiIssuesAndItsWifiEntryOpensTheWifiScreen() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        TopAppMonitorTest.enableAccessibilityService(app);
        SAStorageAgent.getInstance(app).getEditor().putBoolean("protection", true).commit();
        WiFiStorageAgent.getSharedStorage(app).getEditor().putBoolean("WiFiprotection", true).commit();
        // A spoofing alert was shown once.
        Robolectric.buildActivity(ARPDetectionActivity.class).setup().pause().stop().destroy();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("mcafee.intent.action.main")).setup().get();
        View root = main.getWindow().getDecorView();
        ((View) SAScreensTest.findText(root, app.getString(R.string.mms_sa_main_title)).getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();

        WiFiSecurityActivtyReportFragment report = find(main.getSupportFragmentManager(), WiFiSecurityActivtyReportFragment.class);
        assertNotNull(SAScreensTest.findText(report.getView(), app.getString(R.string.mms_wifi_substring_singular, 1)));
        report.getView().performClick();
        assertEquals("mcafee.intent.action.main.sa", shadowOf(app).getNextStartedActivity().getAction());

        find(main.getSupportFragmentManager(), WiFiDialogEntryFragment.class).getView().performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(main.getSupportFragmentManager(), WiFiSecurityMainFragment.class));
        assertNotNull(find(main.getSupportFragmentManager(), WiFiSecurityStateFragment.class));
    }

    @Test
    public void wifiEntryWithProtectionOffShowsTheAutoSettingsDialog() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        TopAppMonitorTest.enableAccessibilityService(app);
        SAStorageAgent.getInstance(app).getEditor().putBoolean("protection", true).commit();
        WiFiStorageAgent.getSharedStorage(app).getEditor().putBoolean("WiFiprotection", false).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("mcafee.intent.action.main")).setup().get();
        ((View) SAScreensTest.findText(main.getWindow().getDecorView(), app.getString(R.string.mms_sa_main_title)).getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // The SA screen's own reminder already holds the auto-settings; the entry's dialog shows them too.
        WiFiDialogEntryFragment entry = find(main.getSupportFragmentManager(), WiFiDialogEntryFragment.class);
        entry.getView().performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(entry.getChildFragmentManager(), WiFiAutoSettingsFragment.class));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(SAScreensTest.findText(dialog.getWindow().getDecorView(), app.getString(R.string.wifi_popup_settings_title)));
        assertNotNull(SAScreensTest.findText(dialog.getWindow().getDecorView(), app.getString(R.string.wifi_protection_switch)));
    }
}
