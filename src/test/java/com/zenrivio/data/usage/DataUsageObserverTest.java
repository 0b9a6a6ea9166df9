package com.zenrivio.data.usage;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.data.db.UsageDatabase;
import com.zenrivio.data.sdk.DateFormatter;
import com.zenrivio.data.storage.ConfigStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataUsageObserverTest {
    @Test
    public void usageOverTheAlertLevelShowsNoAlertWhileTheFeatureIsOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        ConfigStorage.putLong(context, "monthly_bandwidth", 1000);
        ConfigStorage.putInt(context, "notify_threshold", 80);
        UsageDatabase db = new UsageDatabase(context);
        String today = DateFormatter.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
        db.writeEntry(db.open(), today, "Total", 500, 450, 0, 0);

        DataUsageObserver observer = DataUsageObserver.getInstance(context);
        observer.start();
        for (int i = 0; i < 100 && !observer.isNotified(); i++) {
            Thread.sleep(50);
        }
        // 950 of 1000 bytes is past 80 percent, but the data usage feature is off on this Android
        // version, so the alert stays hidden.
        assertTrue(observer.isNotified());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(4369));
    }
}
