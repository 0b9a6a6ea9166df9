package com.zenrivio.data.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.data.db.UsageDatabase;
import com.zenrivio.data.sdk.DateFormatter;
import com.zenrivio.data.storage.ConfigStorage;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.R;
import com.zenrivio.utils.SdkVersionCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DataUsageObserverTest {
    @Test
    public void usageOverTheAlertLevelAlertsOnlyWhereTheFeatureIsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        ConfigStorage.putLong(context, "monthly_bandwidth", 1000);
        ConfigStorage.putInt(context, "notify_threshold", 80);
        UsageDatabase db = new UsageDatabase(context);
        String today = DateFormatter.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
        db.writeEntry(db.open(), today, "Total", 500, 450, 0, 0);

        DataUsageObserver observer = DataUsageObserver.getInstance(context);
        observer.start();
        for (int i = 0; i < 400 && !observer.isNotified(); i++) {
            Thread.sleep(50);
        }
        // 950 of 1000 bytes is past 80 percent, but the data usage feature is off on this Android
        // version, so the alert stays hidden.
        assertTrue(observer.isNotified());
        NotificationTray tray = NotificationTray.getInstance(context);
        int alertId = context.getResources().getInteger(R.integer.dm_ntf_id_data_used);
        assertNull(tray.getNotification(alertId));

        // On an Android version before 7.0 (the feature's condition), a new alert level checks
        // the usage again and the alert shows.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        ReflectionHelpers.setField(SdkVersionCheck.getChecker(24, true), "result", null);
        ConfigStorage.putInt(context, "notify_threshold", 90);
        for (int i = 0; i < 400 && tray.getNotification(alertId) == null; i++) {
            Thread.sleep(50);
        }
        TrayNotification shown = tray.getNotification(alertId);
        assertNotNull(shown);
        assertEquals(context.getString(R.string.dm_notify_data_used, 90),
                ((DefaultNotificationContent) shown.contentView).summary.toString());
    }
}
