package com.ixsarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ixsarix.core.services.WSCommandJobService;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;
import commandserver.CommandServerStandIn;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionCheckTaskTest {
    @Test
    public void afterALicenceChangeTheStateQueryAnswerKeepsTheLicenceTheServerGave() throws Exception {
        Application app = SystemEventsTest.activatePaid();
        ConfigManager config = ConfigManager.getInstance(app);
        long expiry = config.getSubscriptionExpiryTime();
        config.setValue(ConfigManager.Configuration.SUB_CHECKING_INTERVAL, "3600000");
        CountDownLatch answered = new CountDownLatch(1);
        LicenseObserver observer = answered::countDown;
        new ComponentRegistrar(app).register(observer);
        CommandServerStandIn server = new CommandServerStandIn("#W", "K1", "secret");
        try {
            server.configure(app);
            server.reply = "sq";
            app.sendBroadcast(QuaveVexIntents.CHECK_SUBSCRIPTION.getIntent(app));
            shadowOf(Looper.getMainLooper()).idle();
            SystemEventsTest.runJob(app, WSCommandJobService.class, QuaveVexJob.CHECK_SUBSCRIPTION.getId());
            // The server answers the state query; the app hears of its licence again.
            for (int i = 0; i < 100 && answered.getCount() > 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                SystemEventsTest.runStartedServices(app);
            }
            assertFalse(config.isServerCheckRequired());
            assertEquals("[sq?gs=1]", server.commands.toString());
            // The paid licence stored above flagged a change: the app is told, and the licence stays as it was.
            assertEquals(0, answered.getCount());
            assertEquals(ConfigManager.LICENSE_PAID, config.getSubscriptionType());
            assertEquals(expiry, config.getSubscriptionExpiryTime());
        } finally {
            new ComponentRegistrar(app).unregister(observer);
            server.stop();
        }
    }
}
