package com.zenrivio.android.siteadvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.zenrivio.android.browser.WebSecurityStats;
import com.zenrivio.android.ui.BrowserToastNotification;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.gti.GtiRating;
import gtiserver.GtiStandInServer;
import com.zenrivio.android.gti.cache.RatingCache;
import com.zenrivio.android.gti.GtiContentType;
import com.zenrivio.android.gti.storage.GtiConfig;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorManager;
import com.zenrivio.android.urldetection.browser.StockBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UrlCheckTest {
    private Application app;
    private GtiStandInServer server;
    private StockBrowser browser;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        server = new GtiStandInServer("client", "secret");
        app.getSharedPreferences(GtiConfig.STORAGE_NAME, 0).edit()
                .putString(GtiConfig.KEY_URL, server.url("/gti")).putString(GtiConfig.KEY_ID, "client")
                .putString(GtiConfig.KEY_PASSWORD, "secret").putString(GtiConfig.KEY_BLOCK_URL, server.url("/block"))
                .putString(GtiConfig.KEY_BLOCK_KEY, "0123456789abcdef").putString(GtiConfig.KEY_BLOCK_PARAMETER, "fedcba9876543210")
                .commit();
        // The stock browser is installed, so the block page can be sent to it.
        ComponentName main = new ComponentName("com.android.browser", "com.android.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        browser = new StockBrowser(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent check(String url) throws InterruptedException {
        ShadowApplication shadow = shadowOf(app);
        while (shadow.getNextStartedActivity() != null) { }
        SiteAdvisorManager.getInstance(app).checkUrl(url, browser);
        // Waits for the browser to be sent somewhere, or for the answer to have been cached a while.
        for (int i = 0, afterCached = 0; i < 100 && afterCached < 10; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadow.getNextStartedActivity();
            if (started != null) {
                return started;
            }
            if (RatingCache.getInstance(app).getRating(url, GtiContentType.URL) != null) {
                afterCached++;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** One test: the manager, the lists and the cache are the process's singletons. */
    @Test
    public void urlIsCheckedByTheListsThenTheServerAndARiskyOneSendsTheBrowserToTheBlockPage() throws Exception {
        // The first URL seen shows the safe-browsing toast, once.
        SiteAdvisorManager.getInstance(app).setToastEnabled(true);
        Intent toast = check("http://example.org/");
        assertEquals(BrowserToastNotification.class.getName(), toast.getComponent().getClassName());
        // Local lists decide before the server.
        assertNotNull(check("http://www.malware.example/x"));
        assertNull(check("http://example.com/"));
        assertEquals(0, server.queries.get());
        // The web-security counters count each rating.
        SharedPreferences stats = app.getSharedPreferences(WebSecurityStats.PREFS_NAME, 0);
        assertEquals(1, stats.getInt(WebSecurityStats.KEY_RISKY_COUNT, 0));
        assertEquals(2, stats.getInt(WebSecurityStats.KEY_SAFE_COUNT, 0));

        server.scores.put("bad.test", 60);
        Intent block = check("http://bad.test/page");
        assertNotNull(block);
        assertEquals("com.android.browser", block.getComponent().getPackageName());
        assertTrue(block.getDataString().startsWith(server.url("/block") + "?Parameters="));
        // The answer is cached: a second look needs no query.
        int asked = server.queries.get();
        GtiRating cached = RatingCache.getInstance(app).getRating("http://bad.test/page", GtiContentType.URL);
        assertEquals(GtiRating.Risk.High, cached.getRisk());

        assertNull(check("http://fine.test/"));
        assertEquals(asked + 1, server.queries.get());

        // Words typed in the address bar have no host: nothing is sent to the server.
        assertNull(check("cheap flights"));
        assertEquals(asked + 1, server.queries.get());
    }
}
