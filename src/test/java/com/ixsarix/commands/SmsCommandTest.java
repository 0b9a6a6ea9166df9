package com.ixsarix.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.ixsarix.core.services.SMSAndConnectionService;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;

/** Text commands, from the received text to the command that runs. */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandTest {
    private static final String OWNER = "+15550001";
    private Application app;

    @Before
    public void activate() {
        app = RuntimeEnvironment.getApplication();
        ConfigManager config = ConfigManager.getInstance(app);
        long now = System.currentTimeMillis();
        config.updateSubscription(ConfigManager.LICENSE_PAID, 365, now, now, false);
        config.persistFeatureFlags();
        StateManager.getInstance(app).setUserPinAndNotify("123456");
    }

    /** A GSM SMS-DELIVER PDU from OWNER with a 7-bit body (letters, digits and spaces). */
    public static byte[] pdu(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = OWNER.substring(1) + "F";
        out.write(0); // no service centre
        out.write(0x04); // SMS-DELIVER
        out.write(OWNER.length() - 1);
        out.write(0x91);
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            out.write(((Character.digit(digits.charAt(i + 1), 16) & 0xF) << 4) | Character.digit(digits.charAt(i), 16));
        }
        out.write(0); // protocol
        out.write(0); // 7-bit alphabet
        out.write(new byte[] { 0x52, 0x21, 0x41, 0x21, 0x00, 0x00, 0x00 }, 0, 7);
        out.write(body.length());
        int acc = 0, bits = 0;
        for (char c : body.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
        return out.toByteArray();
    }

    private void receive(String body) {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] { pdu(body) }).putExtra("format", "3gpp");
        Robolectric.buildService(SMSAndConnectionService.class, sms).create().startCommand(0, 1);
    }

    /** The last service the app started for LockPhoneService. */
    private Intent lockService() {
        Intent found = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().endsWith("LockPhoneService")) {
                found = started;
            }
        }
        return found;
    }

    @Test
    public void textCommandsLockAlarmLocateWipeSnapshotAndUnlock() {
        receive("secure lock 123456 Call me now");
        Intent lock = lockService();
        assertEquals("Call me now", lock.getStringExtra("m"));
        assertEquals("11", lock.getStringExtra("lr"));
        assertEquals("0", lock.getStringExtra("a"));
        Intent delete = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.ixsarix.lockservice_delsms", delete.getAction());
        assertEquals(OWNER, delete.getStringExtra(Telephony.Sms.ADDRESS));

        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        receive("secure alarm 123456");
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAccuracy(12f);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        receive("secure locate 123456");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(OWNER, sent.getDestinationAddress());
        assertTrue(sent.getText(), sent.getText().startsWith("Location: 48.85,2.35 (accuracy 12.0 m)"));

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, "com.quavevex.suite.core.WSDeviceReceiver"));
        receive("secure reset 123456");
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        receive("secure message 123456 Who has my phone");
        Intent snapshot = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 2);
        assertEquals("com.ixsarix.SNAPSHOT_CLICK", snapshot.getAction());

        receive("SECURE UNLOCK 123456");
        assertEquals("com.ixsarix.UNLOCK", lockService().getAction());
    }
}
