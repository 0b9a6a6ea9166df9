package com.quavevex.suite.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The device-admin receiver of the manifest: enabling goes through the capability, removal asks for a lock. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {

    @Test
    public void enablingAsksTheUserAndRemovalAsksForTheLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceManager.getInstance(app).enableAdmin(activity);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);

        StateManager.getInstance(app).setBooleanPref("LockOnAdminDisableEnabled", true);
        Intent disabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin);
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(disabled, 0).size());
        app.sendBroadcast(disabled);
        String lock = QuaveVexIntents.DEVICEADMIN_EXECUTE_LOCK.toString();
        boolean asked = false;
        for (int i = 0; i < 1000 && !asked; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                asked |= lock.equals(sent.getAction());
            }
            Thread.sleep(20);
        }
        assertTrue(asked);
    }

    @Test
    public void failedPasswordsAreCountedUntilTheSnapshotIsTaken() {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        ConfigManager.getInstance(app).updateSubscription(ConfigManager.LICENSE_PAID, 365, now, now, false);
        Intent failed = new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
                .setComponent(new ComponentName(app, WSDeviceReceiver.class));
        SharedPreferences counter = app.getSharedPreferences("mugshot_shared_prefs", 0);
        String snapshot = QuaveVexIntents.SNAPSHOT_CLICK.toString();
        // The default threshold is three failed attempts.
        for (int attempt = 1; attempt <= 3; attempt++) {
            app.sendBroadcast(failed);
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(attempt == 3, snapshot.equals(sent.get(sent.size() - 1).getAction()));
            assertEquals(attempt % 3, counter.getInt("wrong_pwd_attempt", -1));
        }
    }
}
