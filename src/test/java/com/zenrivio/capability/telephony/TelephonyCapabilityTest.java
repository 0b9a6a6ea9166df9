package com.zenrivio.capability.telephony;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.capability.CapabilityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class TelephonyCapabilityTest {
    @Test
    public void simSubscriberIdAndLineNumberPerSlotFromTheDeclaredCapability() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setSubscriberId("310260123456789");
        tm.setLine1Number("5551234");
        tm.setSimState(0, TelephonyManager.SIM_STATE_READY);

        TelephonyCapability telephony = (TelephonyCapability) new CapabilityManager(app).getCapability("mfe:TelephonyCapability");
        assertEquals("310260123456789", telephony.getSubscriberIdForSlot(0));
        assertEquals("5551234", telephony.getLine1NumberForSlot(0));
        // slot 1 holds no SIM: no subscriber id
        assertEquals("", telephony.getSubscriberIdForSlot(1));
    }
}
