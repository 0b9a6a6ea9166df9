package com.ixsarix.notification;

import static com.ixsarix.notification.RemindersTest.awaitInTray;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationReceiver;
import com.zenrivio.android.component.ComponentManagerImpl;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** With the build's payment and client-update settings, the anti-theft component starts the upsell and update reminders. */
@RunWith(RobolectricTestRunner.class)
public class UpsellAndUpdateTest {

    @Test
    public void theUpsellShowsUnpaidAndTheUpdateUntilItIsDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        ConfigManager config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.PAYMENT_ENABLED, "true");
        config.setConfig(ConfigManager.Configuration.CLU_ENABLED, "true");
        StateManager.getInstance(app).setBooleanPref("user_registered", true);
        long now = System.currentTimeMillis();
        config.updateSubscription(ConfigManager.LICENSE_EXPIRED, 0, now - 86400000L, now - 86400000L, false);
        // The components start again as at the app's next start, with the build's settings in place.
        ((ComponentManagerImpl) FrameworkManager.getInstance(app).findItem("mfe.component")).reload();
        awaitInTray(app, R.integer.ws_ntf_update_id, true);
        // The first upsell is due a day on: its alarm fires.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        boolean fired = false;
        for (int i = 0; i < 400 && !fired; i++) {
            Thread.sleep(50);
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (!fired && alarm.operation != null && UpsellNotificationReceiver.class.getName().equals(
                        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                    alarms.fireAlarm(alarm);
                    fired = true;
                }
            }
        }
        awaitInTray(app, R.integer.ws_ntf_buy_id, true);

        config.updateSubscription(ConfigManager.LICENSE_PAID, 365, now, now, false);
        new ComponentRegistrar(app).notifyLicenseChanged();
        awaitInTray(app, R.integer.ws_ntf_buy_id, false);
        AppConfigStore.getInstance(app).setCLUUpdateState(true);
        awaitInTray(app, R.integer.ws_ntf_update_id, false);
    }
}
