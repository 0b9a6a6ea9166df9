package com.zenrivio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ixsarix.dataStorage.AppConfigStore;
import com.zenrivio.utils.PINUtils.PIN_CHECK;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The PIN: the one the user set, its format check, and the temporary PIN texted to a buddy. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    private String textedTempPin() {
        String text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        Matcher pin = Pattern.compile("PIN is (\\d{6})").matcher(text);
        assertTrue(text, pin.find());
        return pin.group(1);
    }

    @Test
    public void setPinAndTemporaryPinAreCheckedWithTheirRules() {
        Application app = RuntimeEnvironment.getApplication();
        StateManager.getInstance(app).setUserPinAndNotify("246810");
        assertEquals(PIN_CHECK.CORRECT_PIN, PINUtils.checkPin("246810"));
        assertEquals(PIN_CHECK.WRONG_PIN, PINUtils.checkPin("246811"));
        assertEquals(PIN_CHECK.WRONG_PIN, PINUtils.checkPin("24681"));
        assertEquals(PIN_CHECK.FORMAT_ERROR, PINUtils.checkPin("24a810"));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000001");
        AppConfigStore.getInstance(app).addBlockListEntry("+15550002", "Ann", true);
        assertTrue(PINUtils.sendTempPinSms(app));
        assertEquals("+15550002", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(PIN_CHECK.TEMP_PIN_CORRECT, PINUtils.checkPin(textedTempPin()));

        ConfigManager.getInstance(app).setValue(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD, "0");
        assertTrue(PINUtils.sendTempPinSms(app));
        assertEquals(PIN_CHECK.TEMP_PIN_EXPIRED, PINUtils.checkPin(textedTempPin()));
    }
}
