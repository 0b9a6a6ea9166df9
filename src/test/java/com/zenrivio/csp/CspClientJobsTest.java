package com.zenrivio.csp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.common.interfaces.ApiCallback;
import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.core.CoreModule;
import com.zenrivio.csp.core.model.SessionInfo;
import com.zenrivio.csp.service.CSPClientService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CspClientJobsTest {
    private CspStandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new CspStandInServer();
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("csp_settings", Context.MODE_PRIVATE).edit()
                .putString("sd_url", server.url("/applicationurls")).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private CspClient connect() throws Exception {
        Robolectric.buildService(CSPClientService.class).create();
        CspClient client = new CspClient.Builder(context).addModule(CoreModule.module).build();
        CSPClientService.connect(context, client, 10000);
        assertTrue(client.isConnected());
        return client;
    }

    private static ApiResponse await(ApiResponse response) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        response.setCallback(new ApiCallback() {
            @Override
            public void onResult(ApiResponse r) {
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return response;
    }

    @Test
    public void startUpDiscoversAndEnrollsWithServerClientId() throws Exception {
        CspClient client = connect();
        SessionInfo info = (SessionInfo) await(CoreModule.api.getAppInfo2(client,
                "{\"application_id\":\"YOUR_CSP_APP_ID\",\"op\":\"get\"}"));
        assertTrue(info.getStatus().isSuccessful());
        JSONObject session = new JSONArray(info.getToken()).getJSONObject(0);
        assertTrue(session.getString("deviceid").startsWith("srv-"));
        assertTrue(server.count("/applicationurls") > 0);
        assertTrue(server.count("/SyncClientId") > 0);
        assertTrue(server.count("/SyncContext") > 0);
    }
}
