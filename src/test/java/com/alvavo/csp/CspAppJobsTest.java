package com.alvavo.csp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.alvavo.cdc.ui.CDCSliderActivity;
import com.alvavo.cdc.ui.CDCSliderFragment;
import com.zenrivio.activation.fragments.SubscriptionStatusFragmentTest;
import com.zenrivio.app.MainActivity;
import com.zenrivio.activation.mus.account.AccountStorage;
import com.alvavo.csp.services.CSPSchedulerService;
import com.alvavo.policy.PolicyManager;
import com.ixsarix.utils.QuaveVexIntents;
import cspserver.CspStandInServer;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wifi.WifiTestSupport;
import com.zenrivio.wsstorage.StateManager;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

import activationserver.ActivationServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CspAppJobsTest {
    /** The host tells the app's network callbacks that the network is up. */
    private static void networkAvailable(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
    }

    /** Runs the main looper while the app's threads work, until the condition holds (60 s at most). */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private static void awaitClientId(PolicyManager policy) throws Exception {
        await(() -> !policy.getClientId().isEmpty());
    }

    private Application app;
    private CspStandInServer server;

    /** The app's start, its CSP settings pointed at the stand-in server, and the SDK's service. */
    private PolicyManager start(String cspAppId) throws Exception {
        String[] singletons = Arrays.copyOf(WifiTestSupport.SINGLETONS, WifiTestSupport.SINGLETONS.length + 1);
        singletons[singletons.length - 1] = PolicyManager.class.getName();
        app = WifiTestSupport.startApp(singletons);
        server = CspStandInServer.shared();
        app.getSharedPreferences("csp_settings", Context.MODE_PRIVATE).edit()
                .putString("sd_url", server.url("/applicationurls")).commit();
        ConfigManager.getInstance(app).setValue(ConfigManager.Configuration.CSP_REPORTING_APP_ID, cspAppId);
        // Android creates the SDK's service when the client binds to it.
        Robolectric.buildService(CSPClientService.class).create();
        PolicyManager policy = PolicyManager.getInstance2(app);
        policy.setClientId("");
        return policy;
    }

    @Test
    public void networkEventAndSchedulerFetchTheClientIdOnceTheEulaIsAccepted() throws Exception {
        PolicyManager policy = start("suite-app");
        policy.setAppInfoRetriesLeft(3);

        // Until the EULA is accepted, the network event starts no CSP task.
        networkAvailable(app);
        ShadowLooper.idleMainLooper();
        Thread.sleep(2000);
        assertEquals("", policy.getClientId());

        StateManager.getInstance(app).setEulaAccepted(true);
        networkAvailable(app);
        awaitClientId(policy);
        assertTrue(server.issuedClientIds.contains(policy.getClientId()));

        // The scheduler's getAppInfo request fetches it again.
        policy.setClientId("");
        Robolectric.buildService(CSPSchedulerService.class, QuaveVexIntents.CSP_GETAPPINFO.createIntent(app))
                .create().startCommand(0, 1);
        awaitClientId(policy);
        assertTrue(server.issuedClientIds.contains(policy.getClientId()));
        assertTrue(server.count("/SyncContext", policy.getClientId()) > 0);
    }

    @Test
    public void consoleDrawerOpensOnThePlatformPageAndAnswersItWithTheCachedConsoleData() throws Exception {
        PolicyManager policy = start("cdc-app");
        policy.setAppInfoRetriesLeft(3);
        StateManager.getInstance(app).setEbizAccountId("acc-1");
        StateManager.getInstance(app).setEulaAccepted(true);
        networkAvailable(app);
        awaitClientId(policy);
        // Account linking after activation (MUS) stores the subscription handle.
        ActivationServerStandIn mus = new ActivationServerStandIn();
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.MUS_FEATURELIST, "1");
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.MUS_SERVER_URL, mus.url("/mus"));
        ((EditableStorage) new StorageManagerDelegate(app).getStorage("branding.referrer")).getEditor()
                .putString("pk", "PK-2").commit();
        app.sendBroadcast(QuaveVexIntents.ACTIVATION_COMPLETE.getIntent(app));
        AccountStorage account = AccountStorage.getInstance(app);
        await(() -> !account.getMcSubscriptionHandle().isEmpty());
        mus.stop();
        assertTrue(mus.requests.toString(), account.getMcSubscriptionHandle().startsWith("subscription-"));
        ConfigManager.getInstance(app).setValue(ConfigManager.Configuration.CDC_PLATFORM_URL, server.url("/console?"));
        CSPUtility.invokeCDCInitialize(app);
        await(policy::getCdcInitializeStatus);
        assertTrue(policy.getCdcInitializeStatus());

        // A registered, licensed user with the drawer on sees its handle on the main screen; the
        // handle opens the drawer.
        StateManager.getInstance(app).setRegistrationComplete(true);
        ConfigManager.getInstance(app).updateSubscription(ConfigManager.LICENSE_PAID, 365, System.currentTimeMillis(),
                System.currentTimeMillis(), true);
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED, "true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        ShadowLooper.idleMainLooper();
        CDCSliderFragment handle = SubscriptionStatusFragmentTest.find(main.getSupportFragmentManager(),
                CDCSliderFragment.class);
        assertFalse(handle.isHidden());
        handle.getView().performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(QuaveVexIntents.SHOW_CDC_DRAWER.toString(), open.getAction());
        assertEquals(CDCSliderActivity.class.getName(), open.resolveActivity(app.getPackageManager()).getClassName());
        CDCSliderActivity drawer = Robolectric.buildActivity(CDCSliderActivity.class, open).setup().get();
        WebView page = (WebView) drawer.findViewById(R.id.webview);
        ShadowWebView shadowPage = shadowOf(page);
        await(() -> shadowPage.getLastLoadedUrl() != null);
        String pageUrl = shadowPage.getLastLoadedUrl();
        assertTrue(pageUrl, pageUrl.startsWith(server.url("/console?") + "clientid=" + policy.getClientId() + "&"));

        assertTrue(pageUrl, pageUrl.contains("&accTd=acc-1&"));

        // The page asks for the device list (again each second, while the cache is still filled in
        // the background) and gets the SDK's answer through a javascript call (the console's cache
        // needs the account id and the subscription reference, both given).
        String answer = pageUrl;
        for (int i = 0; i < 600 && !answer.startsWith("javascript:CDC_DeviceList('{"); i++) {
            if (i % 10 == 0) {
                shadowPage.getWebChromeClient().onJsPrompt(page, pageUrl, "getdata", "{\"svcName\":\"CDC_DeviceList\"}",
                        new JsPromptResult(result -> { }));
            }
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            answer = shadowPage.getLastLoadedUrl();
        }
        assertTrue(answer, answer.startsWith("javascript:CDC_DeviceList('{\"appid\":\"cdc-app\",\"service\":\"CDC_DeviceList\""));
    }
}
