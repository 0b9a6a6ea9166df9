package com.zenrivio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.data.sdk.TrafficMonitor;
import com.zenrivio.data.storage.ConfigStorage;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.utils.SdkVersionCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

/**
 * The data usage alert as the app's start sets it up: the traffic monitor counts the device's
 * traffic and the alert shows once the cycle's usage passes the alert level.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUsageAlertTest {
    @Test
    public void trafficCountedFromTheAppsStartAlertsAtTheThreshold() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        // The device is one below Android 7.0, the data usage feature's condition.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        ReflectionHelpers.setField(SdkVersionCheck.getChecker(24, true), "result", null);
        ConfigStorage.putLong(context, "monthly_bandwidth", 1000);
        ConfigStorage.putInt(context, "notify_threshold", 80);
        ShadowTrafficStats.setTotalRxBytes(5000);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        for (int i = 0; i < 200 && !TrafficMonitor.getInstance(context).isTracking(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(TrafficMonitor.getInstance(context).isTracking());
        // 900 bytes pass 80 percent of the 1000-byte limit; shutting down saves the count.
        ShadowTrafficStats.setTotalRxBytes(5900);
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        NotificationTray tray = NotificationTray.getInstance(context);
        int id = context.getResources().getInteger(R.integer.dm_ntf_id_data_used);
        for (int i = 0; i < 200 && tray.getNotification(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(context.getString(R.string.dm_notify_data_used, 80),
                ((DefaultNotificationContent) tray.getNotification(id).contentView).summary.toString());
    }
}
