package com.quavevex.suite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;

import com.ixsarix.core.SystemEventsTest;
import com.zenrivio.app.MainActivity;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminPromptTest {

    @Test
    public void mainScreenOfARegisteredPaidUserAsksForTheDeviceAdminWhenItIsDue() {
        Application app = SystemEventsTest.activatePaid();
        StateManager state = StateManager.getInstance(app);
        state.setBooleanPref("user_registered", true);
        state.setBooleanPref("ShowDeviceAdmin", true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        boolean asked = false;
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            asked |= DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction());
        }
        assertTrue(asked);
        assertEquals(true, state.getBooleanPref("DaShown", false));
    }
}
