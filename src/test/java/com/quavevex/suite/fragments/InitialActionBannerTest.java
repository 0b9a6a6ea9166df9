package com.quavevex.suite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.ixsarix.core.SystemEventsTest;
import com.zenrivio.android.framework.AppStart;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.MainActivity;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.R;
import com.zenrivio.utils.InitScanController;
import com.zenrivio.vsm.config.InitialScanSettings;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InitialActionBannerTest {

    private static InitialActionBannerFragment openMain(Application app) {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return find(main.getSupportFragmentManager());
    }

    private static InitialActionBannerFragment find(android.support.v4.app.FragmentManager fm) {
        for (android.support.v4.app.Fragment f : fm.getFragments()) {
            InitialActionBannerFragment found = (f instanceof InitialActionBannerFragment)
                    ? (InitialActionBannerFragment) f : find(f.getChildFragmentManager());
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void firstLicensedMainScreenAnnouncesTheInitialScanForFiveSecondsOnce() {
        Application app = SystemEventsTest.activatePaid();
        InitialActionBannerFragment banner = openMain(app);
        assertFalse(banner.isHidden());
        String title = ((TextView) banner.getView().findViewById(android.R.id.title)).getText().toString();
        // App privacy is on; the VSM component has not turned its initial scan on here.
        assertEquals(app.getString(R.string.initial_scan_ap), title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(banner.isHidden());

        assertTrue(openMain(app).isHidden());
    }

    @Test
    public void mainScreenAsksTheFirstScanTypeThenRunsTheFirstAppAndDeviceScans() throws Exception {
        // The build turns the first device scan on.
        AppStart.restart();
        Application app = RuntimeEnvironment.getApplication();
        StateManager.getInstance(app).setBooleanPref("InitialScanEnabled", true);
        SystemEventsTest.activatePaid();
        new ComponentRegistrar(app).notifyLicenseChanged();
        shadowOf(Looper.getMainLooper()).idle();
        AppPrivacyManager privacy = AppPrivacyManager.getInstance(app);
        InitScanController device = InitScanController.getInstance(app);
        assertEquals(0, privacy.getFirstRunState());
        assertTrue(device.getScanFlag() != 3);
        openMain(app);
        // The first scan's type is asked for once: the quick (performance) scan is chosen.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        choice.findViewById(R.id.vsm_initialscan_quick).performClick();
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, InitialScanSettings.getScanType(app));
        assertFalse(InitialScanSettings.needsScanTypeSelection(app));

        // The app privacy first scan and the device scan named DeviceScanInitial run to their end.
        for (int i = 0; i < 600 && (privacy.getFirstRunState() == 0 || device.getScanFlag() != 3); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(privacy.getFirstRunState() != 0);
        assertEquals(3, device.getScanFlag());
    }
}
