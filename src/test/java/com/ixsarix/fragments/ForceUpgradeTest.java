package com.ixsarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.sun.net.httpserver.HttpServer;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.SplashActivity;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ForceUpgradeTest {
    @Test
    public void splashAsksTheUpgradeServerAndOpensTheUpgradeScreenWithoutLaterWhenItIsRequired() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // The upgrade server (test's loopback stand-in) requires an upgrade with no attempts left.
        final List<String> requests = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upgrade", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            requests.add(body.toString("UTF-8"));
            byte[] answer = "{\"notificationattempt\":\"0\",\"forceupgrade\":\"true\",\"downloadlink\":\"https://store.example/suite\"}"
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.FORCE_UPGRADE_SERVER_URL,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/upgrade");
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN))
                    .setup().get();
            Intent upgrade = null;
            for (int i = 0; i < 400 && upgrade == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                Intent next = shadowOf(splash).getNextStartedActivity();
                if (next != null && QuaveVexIntents.FORCE_UPGRADE_ACTIVITY.toString().equals(next.getAction())) {
                    upgrade = next;
                }
            }
            assertNotNull(upgrade);
            assertTrue(upgrade.getBooleanExtra("force_upgrade", false));
            JSONObject sent = new JSONObject(requests.get(0));
            assertEquals(ProductInfo.getString(app, "product_fullVersion"), sent.getString("clientversion"));
            assertEquals(app.getPackageName(), sent.getString("buildpackage"));
            assertEquals("https://store.example/suite", AppConfigStore.getInstance(app).getForceUpgradeDownloadUrl());
        } finally {
            server.stop(0);
        }
    }
}
