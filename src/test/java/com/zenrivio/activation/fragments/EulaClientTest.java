package com.zenrivio.activation.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.AppStart;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.StateManager;

import activationserver.ActivationServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class EulaClientTest {
    private static ShadowAlarmManager.ScheduledAlarm eulaAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (QuaveVexIntents.SCHEDULE_EULA.toString().equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The install referrer accepts the EULA at the app's start; the daily EULA task then fetches
     * the legal documents' versions and reports the acceptance with them, which ends the task.
     */
    @Test
    public void eulaAcceptedAtTheStartIsReportedWithTheLegalDocumentsVersions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivationServerStandIn server = new ActivationServerStandIn();
        try {
            StorageManagerDelegate storage = new StorageManagerDelegate(app);
            ((EditableStorage) storage.getStorage("dynamic_branding")).getEditor()
                    .putString("branding_url", server.url("/branding")).putString("secondary_url", server.url("/resource")).commit();
            ((EditableStorage) storage.getStorage("branding.referrer")).getEditor()
                    .putString("campaign_name", "spring").putString("eula", "1").commit();
            AppStart.restart();
            ConfigManager config = ConfigManager.getInstance(app);
            config.setConfig(Configuration.ENC_BASE_KEY, "legal-key");
            config.setConfig(Configuration.AFFID_SKU_PAIR, "12,34-56");
            config.setConfig(Configuration.EULA_VERSION_SERVER_URL, server.url("/eula?v="));
            server.setEulaKey("legal-key");
            StateManager state = StateManager.getInstance(app);
            assertTrue(state.isEulaAccepted());
            assertTrue(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));

            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            alarms.fireAlarm(eulaAlarm(alarms));
            for (int i = 0; i < 200 && eulaAlarm(alarms) != null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("1", state.getEulaVersion());
            assertEquals("1", state.getPrivacyVersion());
            assertTrue(state.isEulaTrackSuccess());
            assertNull(eulaAlarm(alarms));
        } finally {
            server.stop();
        }
    }
}
