package com.zenrivio.csp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import cspserver.CspStandInServer;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.alvavo.csp.services.CSPSystemEventTask;

import com.zenrivio.csp.cdc.CdcModule;
import com.zenrivio.csp.cdc.CdcServiceClient;
import com.zenrivio.csp.cdc.response.DataResponse;
import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.common.interfaces.ApiCallback;
import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.common.interfaces.Module;
import com.zenrivio.csp.core.CoreModule;
import com.zenrivio.csp.core.model.PolicyHolder;
import com.zenrivio.csp.core.model.SecurityTokenHolder;
import com.zenrivio.csp.core.model.SessionInfo;
import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.database.StringListCache;
import com.zenrivio.csp.internal.base.enrollment.DeviceInfoStore;
import com.zenrivio.csp.internal.base.enrollment.context.DeviceInfoCollector;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.policy.PolicyStore;
import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.service.CSPClientService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CspClientJobsTest {
    private static boolean serviceStarted;
    private CspStandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = CspStandInServer.shared();
        server.requests.clear();
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("csp_settings", Context.MODE_PRIVATE).edit()
                .putString("sd_url", server.url("/applicationurls")).commit();
    }

    /**
     * Android creates the SDK's service once per process; so do the tests, once per run, and wait
     * until it has set up the SDK.
     */
    private void startService() throws Exception {
        if (!serviceStarted) {
            serviceStarted = true;
            // The integrator's key row for the SDK's app id (the SDK's scripts hold placeholders).
            DbConnection db = CspDBFactory.getInstance().getDatabase(DBTables.getPrimaryCategory("tb_keystore"));
            assertTrue(db.open(context, false));
            ContentValues key = new ContentValues();
            key.put("app_id", "YOUR_CSP_APP_ID");
            key.put("app_key", "app-key");
            key.put("shared_key", "shared-key");
            key.put("vendor_id", "vendor");
            db.replace("tb_keystore", key);
            db.release();
            Robolectric.buildService(CSPClientService.class).create();
        }
        CspClient probe = new CspClient.Builder(context).addModule(CoreModule.module).build();
        for (int i = 0; i < 240 && !probe.isConnected(); i++) {
            CSPClientService.connect(context, probe, 500);
        }
        assertTrue(probe.isConnected());
    }

    private CspClient connect(Module... modules) throws Exception {
        startService();
        CspClient.Builder builder = new CspClient.Builder(context).addModule(CoreModule.module);
        for (Module module : modules) {
            builder.addModule(module);
        }
        CspClient client = builder.build();
        CSPClientService.connect(context, client, 10000);
        assertTrue(client.isConnected());
        return client;
    }

    private static ApiResponse await(ApiResponse response) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        response.setCallback(new ApiCallback() {
            @Override
            public void onResult(Object r) {
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return response;
    }

    @Test
    public void startUpDiscoversAndEnrollsWithServerClientId() throws Exception {
        String clientId = sessionDeviceId(connect());
        assertTrue(server.issuedClientIds.contains(clientId));
        assertTrue(server.count("/SyncContext", clientId) > 0);
    }

    private String sessionDeviceId(CspClient client) throws Exception {
        SessionInfo info = (SessionInfo) await(CoreModule.api.getAppInfo2(client,
                "{\"application_id\":\"YOUR_CSP_APP_ID\",\"op\":\"get\"}"));
        assertTrue(info.getStatus().isSuccess());
        return new JSONArray(info.getToken()).getJSONObject(0).getString("deviceid");
    }

    @Test
    public void startUpMakesAnOfflineIdWhenTheServerRefusesAndRegistersItLater() throws Exception {
        CspClient client = connect();
        // The SDK keeps the context of its first start (one process, as on Android).
        Context sdk = TaskScheduler.getInstance(context).getContext();
        server.failingPath = "/CSP_Basic_Enroll/";
        String offlineId;
        try {
            // A first start: no enrollment stored yet.
            DbConnection db = CspDBFactory.getInstance().getDatabase(DBTables.getPrimaryCategory("tb_deviceinfo"));
            assertTrue(db.open(sdk, false));
            db.delete("tb_deviceinfo", null, null);
            db.release();
            StringListCache.getInstance().putList("tb_deviceinfo", "deviceid", new ArrayList<String>());
            offlineId = sessionDeviceId(client);
            assertTrue(offlineId, offlineId.matches("([0-9a-f]{2})[0-9a-f]{30}-[0-9A-F]{10}\\1"));
            assertEquals("offline", new DeviceInfoStore(sdk).loadEnrollment().getStatus());
        } finally {
            server.failingPath = null;
        }

        assertEquals(offlineId, sessionDeviceId(client));
        assertTrue(server.count("/RegisterOffline", offlineId) > 0);
        assertEquals("registered", new DeviceInfoStore(sdk).loadEnrollment().getStatus());
    }

    @Test
    public void policyFetchedCachedWithEtagRefreshedAndDefaultWhenServerFails() throws Exception {
        connect();
        server.policySettings.put("policy_expiry", "3600");
        PolicyResult fresh = new PolicyClient(context, false).getPolicy("pp-app", PolicyLookup.cacheThenServer);
        assertEquals("p-pp-app", fresh.getPolicyData().getPolicyId());
        assertTrue(fresh.getEtag().length() > 2);
        PolicyResult cached = new PolicyClient(context, false).getPolicy("pp-app", PolicyLookup.cache);
        assertEquals(fresh.getEtag(), cached.getEtag());
        assertEquals(1, server.count("Policy/GetConfig", "pp-app"));

        // An expired policy is fetched again on refresh (the refresh task's call), with its etag.
        new PolicyStore(context).storePolicy("pp-app", cached.getRawPolicy().replace("3600", "0"), "1", cached.getEtag());
        PolicyResult refreshed = new PolicyClient(context, true, false).getPolicy("pp-app", PolicyLookup.cacheThenServer);
        assertEquals(2, server.count("Policy/GetConfig", "pp-app"));
        assertEquals(fresh.getEtag(), refreshed.getEtag());

        server.failingPath = "/";
        try {
            PolicyResult fallback = new PolicyClient(context, false).getPolicy("pp-other", PolicyLookup.cacheServerThenDefault);
            assertEquals("default", fallback.getPolicyData().getPolicyId());
            assertEquals(null, new PolicyClient(context, false).getPolicy("pp-other", PolicyLookup.cacheThenServer));
            // The refresh task's client (stale not allowed) hands out no expired policy.
            new PolicyStore(context).storePolicy("pp-app", cached.getRawPolicy().replace("3600", "0"), "1", cached.getEtag());
            assertEquals(null, new PolicyClient(context, true, false).getPolicy("pp-app", PolicyLookup.cacheThenServer));
        } finally {
            server.failingPath = null;
        }
    }

    @Test
    public void securityTokensRequestedAndCached() throws Exception {
        CspClient client = connect();
        String request = "{\"appId\":\"pp-app\",\"userInfo\":\"user\",\"tokenType\":1,\"serviceName\":\"GET\","
                + "\"duration\":\"3600\",\"authKey\":\"app-key\",\"authSecret\":\"shared-key\",\"scope\":\"V1\"}";
        SecurityTokenHolder first = (SecurityTokenHolder) await(CoreModule.api.getTokens2(client, request));
        assertTrue(first.getStatus().isSuccess());
        assertEquals("app-key", first.getTokens()[0].getValue());
        SecurityTokenHolder again = (SecurityTokenHolder) await(CoreModule.api.getTokens2(client, request));
        assertTrue(first.getTokens() == again.getTokens());

        SecurityTokenHolder refused = (SecurityTokenHolder) await(CoreModule.api.getTokens2(client,
                request.replace("\"appId\":\"pp-app\",", "")));
        assertEquals(false, refused.getStatus().isSuccess());
        assertEquals("No Tokens Retrieved", refused.getError().getMessage());
    }

    @Test
    public void failedScheduledTaskIsDelayedByPolicyRetry() throws Exception {
        connect();
        ScheduledTask failing = new ScheduledTask() {
            public ETaskStatus getStatus() {
                return ETaskStatus.NetworkError;
            }

            public long getFrequency() {
                return 0;
            }

            public String getModuleName() {
                return "FailingUpload";
            }
        };
        TaskScheduler.getInstance(context).executeTask(context, failing);
        assertEquals(15 * 60, failing.getLastRunTime());
    }

    @Test
    public void networkEventRunsTheSdkEventTask() throws Exception {
        startService();
        final ApiResponse[] result = new ApiResponse[1];
        final CountDownLatch done = new CountDownLatch(1);
        new CSPSystemEventTask(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)) {
            @Override
            protected void onTaskFinished(ApiResponse response) {
                result[0] = response;
                done.countDown();
            }
        }.execute();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertTrue(result[0] instanceof PolicyHolder);
        assertTrue(result[0].getStatus().isSuccess());
    }

    @Test
    public void consoleDataIsFetchedFromTheServiceAndServedFromTheCache() throws Exception {
        CspClient client = connect(CdcModule.instance);
        assertTrue(await(CdcModule.factory.newListResult(client,
                "{\"appid\":\"cdc-app\",\"accountid\":\"acc-1\",\"subrefid\":\"sub-1\"}")).getStatus().isSuccess());
        // The first read finds no data yet and fetches the service in the background.
        String data = null;
        for (int i = 0; i < 300 && (data == null || !data.contains("cdc-app")); i++) {
            data = ((DataResponse) await(CdcServiceClient.getData(client, "cdc-app", "CDC_DeviceList"))).getData();
            Thread.sleep(100);
        }
        assertTrue(data.contains("\"service\":\"CDC_DeviceList\""));
        assertTrue(server.requests.toString().contains("\"accountid\":\"acc-1\""));
    }

    @Test
    public void contextDiskSpaceAddsDataAndExternalStorage() throws Exception {
        connect();
        server.policySettings = new JSONObject().put("policy_expiry", "3600")
                .put("context_ft_list", "total_hd_space,free_hd_space");
        // 4096-byte blocks: data 4 MB (2 MB free), external 8 MB (1 MB free).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 512, 512);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2048, 256, 256);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HashMap<String, String> params = new DeviceInfoCollector().collectParams(context, "pp-disk");
        assertEquals("12", params.get("total_hd_space"));
        assertEquals("3", params.get("free_hd_space"));
    }

    /**
     * An event that arrives while its app already waits in the upload queue (or while the model
     * still starts) is sent with the next one, so the event is reported again until it is posted.
     */
    private void reportUntilPosted(CspClient client, String event, String bodyPart) throws Exception {
        for (int i = 0; i < 480 && server.count("PostAnalyticsData", bodyPart) == 0; i++) {
            assertTrue(await(CoreModule.api.reportEvent2(client, event)).getStatus().isSuccess());
            Thread.sleep(250);
        }
        assertTrue(server.count("PostAnalyticsData", bodyPart) > 0);
    }

    private void awaitRequest(String pathEnd, String bodyPart) throws InterruptedException {
        for (int i = 0; i < 600 && server.count(pathEnd, bodyPart) == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(server.count(pathEnd, bodyPart) > 0);
    }

    @Test
    public void eventsAreFilteredStoredUploadedAndRetriedAfterBackOff() throws Exception {
        CspClient client = connect();
        server.policySettings = new JSONObject().put("policy_expiry", "3600").put("event_enabled", "1")
                .put("genappevent_event_enabled", "1").put("genappevent_event_upload_interval", "0")
                .put("log_event_enabled", "0").put("re_upload_url", "[\"CSP_DataAnalytics\"]");
        new PolicyClient(context, true).getPolicy("pp-events", PolicyLookup.cacheThenServer);
        String event = "{\"event\":{\"ApplicationID\":\"pp-events\",\"EventType\":\"%s\",\"timestamp\":\"1700000000\","
                + "\"event_data\":{\"k\":\"%s\"}}}";
        reportUntilPosted(client, String.format(event, "genappevent", "first"), "first");
        ScheduledTask upload = TaskScheduler.getInstance(context).getTask(ETaskType.DA_UPLOAD_TASK);
        for (int i = 0; i < 600 && upload.getFrequency() != -1; i++) {
            Thread.sleep(100); // until every copy reported has been uploaded
        }

        // A disabled event type is blocked by the filters and never uploaded.
        await(CoreModule.api.reportEvent2(client, String.format(event, "log", "blocked")));
        server.failingPath = "PostAnalyticsData";
        try {
            reportUntilPosted(client, String.format(event, "genappevent", "second"), "second");
            Thread.sleep(500);
        } finally {
            server.failingPath = null;
        }
        assertEquals(0, server.count("PostAnalyticsData", "blocked"));
        assertEquals(15 * 60, upload.getLastRunTime());
        long due = upload.getFrequency();
        assertTrue(due > 15 * 60 - 10 && due <= 15 * 60);

        // Once the delay has passed, the scheduler's alarm reaches its receiver and the upload runs.
        server.requests.clear();
        upload.setLastRunTime(-1);
        context.sendBroadcast(new Intent(context, CspScheduledTaskManager.class)
                .setAction("com.zenrivio.csp.intent.action.SCHEDULER"));
        shadowOf(Looper.getMainLooper()).idle();
        awaitRequest("PostAnalyticsData", "second");
    }

    @Test
    public void callsWithBadInputOrWithoutConnectionFail() throws Exception {
        CspClient client = new CspClient.Builder(context).addModule(CoreModule.module).addModule(CdcModule.instance).build();
        ApiResponse unconnected = await(CoreModule.api.getAppInfo2(client, "{\"application_id\":\"a\",\"op\":\"get\"}"));
        assertEquals("\u200bService not connected", unconnected.getError().getMessage());

        startService();
        CSPClientService.connect(context, client, 10000);
        assertEquals("Invalid Input", await(CoreModule.api.getAppInfo2(client, "")).getError().getMessage());
        ApiResponse noAppId = await(CdcModule.factory.newListResult(client, "{\"accountid\":\"acc-1\"}"));
        assertEquals(false, noAppId.getStatus().isSuccess());
    }
}
