package com.elmetor.analytics.plugin.csp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.android.framework.FrameworkManager;
import cspserver.CspStandInServer;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.StateManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CspRawSinkTest {

    @Test
    public void appReportsReachTheCspRawSinksUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CspStandInServer server = CspStandInServer.shared();
        // The platform's policy for the sink's events: raw tracking events enabled, uploaded at once.
        server.policySettings = new JSONObject().put("policy_expiry", "3600").put("event_enabled", "1")
                .put("tracking_event_enabled", "1").put("tracking_enable_raw", "1")
                .put("tracking_event_upload_interval", "0").put("re_upload_url", new JSONArray().put("CSP_DataAnalytics").toString());
        app.getSharedPreferences("csp_settings", Context.MODE_PRIVATE).edit()
                .putString("sd_url", server.url("/applicationurls")).commit();
        FrameworkManager.getInstance(app).awaitInitialization();
        // The client's policy refresh brings the platform's policy for the sink's application.
        new PolicyClient(app, true).getPolicy("your_csp_app_id", PolicyLookup.cacheThenServer);
        StateManager.getInstance(app).setBooleanPref("user_accepted_eula", true);

        // An event that comes while the platform's client still starts waits for the next one, so
        // the app reports again, and the client's scheduled tasks (policy, upload) run when due.
        for (int i = 0; i < 240 && server.count("PostAnalyticsData", "csp_sink_check") == 0; i++) {
            Report report = ReportBuilder.create("event");
            report.putField("idio", "csp_sink_check");
            report.putField("category", "General");
            new ReportManagerDelegate(app).report2(report);
            app.sendBroadcast(new Intent(app, CspScheduledTaskManager.class).setAction("com.zenrivio.csp.intent.action.SCHEDULER"));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(250);
        }
        assertTrue(server.count("PostAnalyticsData", "csp_sink_check") > 0);
    }
}
