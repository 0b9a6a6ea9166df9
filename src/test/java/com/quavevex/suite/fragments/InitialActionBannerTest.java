package com.quavevex.suite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.ixsarix.core.SystemEventsTest;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
