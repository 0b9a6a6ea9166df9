package com.zenrivio.activation.mus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.activation.mus.account.AccountStorage;
import com.zenrivio.activation.mus.scan.ScanStrategyManager;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.analytics.AnalyticsReportChannelTest;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import java.util.List;
import java.util.Map;

import activationserver.ActivationServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusAccountLinkingTest {
    @Test
    public void activationCompleteLinksTheAccountFromTheProductKeyAndRegistersTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        ActivationServerStandIn server = new ActivationServerStandIn();
        try {
            ConfigManager config = ConfigManager.getInstance(app);
            config.setConfig(ConfigManager.Configuration.MUS_FEATURELIST, "65");
            config.setConfig(ConfigManager.Configuration.MUS_SERVER_URL, server.url("/mus"));
            ((EditableStorage) new StorageManagerDelegate(app).getStorage("branding.referrer")).getEditor()
                    .putString("pk", "PK-1").commit();

            Intent done = QuaveVexIntents.ACTIVATION_COMPLETE.getIntent(app);
            assertEquals(MUSAndroidReceiver.class.getName(),
                    app.getPackageManager().queryBroadcastReceivers(done, 0).get(0).activityInfo.name);
            app.sendBroadcast(done);
            AccountStorage account = AccountStorage.getInstance(app);
            for (int i = 0; i < 300 && !account.isRegisterDeviceSent(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // The product key went to the endpoint-detail call; the handles the server derived
            // from it are kept, the device is registered with its endpoint handle, no retry is
            // left and the scan strategy is on.
            assertTrue(server.requests.get(0), server.requests.get(0).startsWith("/mus/GetEndpointDetails"));
            assertTrue(server.requests.get(0).contains("\"componentproductkey\":\"PK-1\""));
            assertTrue(account.isEndpointDetailSent());
            String endpoint = account.getAlEndpointHandle();
            assertTrue(endpoint, endpoint.startsWith("endpoint-"));
            assertEquals(endpoint.replace("endpoint-", "subscription-"), account.getMcSubscriptionHandle());
            assertTrue(server.requests.get(1), server.requests.get(1).startsWith("/mus/registerdevice")
                    && server.requests.get(1).contains("\"alendpointhandle\":\"" + endpoint + "\""));
            assertNull(new ScheduleManagerDelegate(app).get3("mfe.mus.retry_endpoint_details"));
            assertTrue(ScanStrategyManager.getInstance(app).isEnabled());

            // Once linked (and with feature 64), a malware detection the app reports goes through
            // the MUS reporting channel, which reports it again as a MUS detection.
            StateManager.getInstance(app).setBooleanPref("user_accepted_eula", true);
            Report detection = ReportBuilder.create("event");
            detection.putField("event", "security_scan_malware_detected");
            new ReportManagerDelegate(app).report2(detection);
            List<Map<String, String>> hits = AnalyticsReportChannelTest.hits();
            for (int i = 0; i < 300 && !hits.toString().contains("mus_malware_detected"); i++) {
                Thread.sleep(100);
            }
            assertTrue(hits.toString(), hits.toString().contains("mus_malware_detected"));
        } finally {
            server.stop();
        }
    }
}
