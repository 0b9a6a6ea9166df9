package com.zenrivio.admediation.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.zenrivio.admediation.AppInitializer;
import com.zenrivio.admediation.OfferSettings;
import com.zenrivio.admediation.analytics.fbrevenue.FbAdRevenueSyncScheduler;
import com.zenrivio.admediation.analytics.fbrevenue.FbAdRevenueTracker;

import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import offerserver.OfferServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FbAdRevenueSyncTest {
    private OfferServerStandIn server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void revenueSheetIsSyncedPricesImpressionsAndIsNotFetchedAgainWithinTheInterval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        serveRevenueSheet(app, "US 123456 $1.5\nDE 123456 $0.4");

        new FbAdRevenueSyncScheduler().syncIfDue(app);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(FbAdRevenueJobService.class.getName(),
                jobs.getAllPendingJobs().get(0).getService().getClassName());
        Robolectric.buildService(FbAdRevenueJobService.class).create().get().loadRevenue(app, null);

        AppInitializer.setDiscoverSource("us");
        new FbAdRevenueTracker().reportAdImpression(app, "home_screen", "fb_123456");
        Map<String, Object> event = AppsFlyerLib.getInstance().events.get(AppsFlyerLib.getInstance().events.size() - 1);
        assertEquals("fb_ad_impression", event.get("event"));
        assertEquals("0.00150", event.get("af_revenue"));
        assertEquals("home_screen", event.get("af_content_id"));

        // The next start, a moment later, schedules no second download.
        jobs.cancelAll();
        new FbAdRevenueSyncScheduler().syncIfDue(app);
        assertEquals(0, jobs.getAllPendingJobs().size());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void revenueIsSentWithADecimalPointOnADeviceInGerman() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        serveRevenueSheet(app, "DE 123456 $0.4");
        new FbAdRevenueSyncScheduler().syncIfDue(app);
        Robolectric.buildService(FbAdRevenueJobService.class).create().get().loadRevenue(app, null);

        AppInitializer.setDiscoverSource("de");
        new FbAdRevenueTracker().reportAdImpression(app, "home_screen", "fb_123456");
        Map<String, Object> event = AppsFlyerLib.getInstance().events.get(AppsFlyerLib.getInstance().events.size() - 1);
        assertEquals("0.00040", event.get("af_revenue"));
    }

    private void serveRevenueSheet(Application app, String sheet) throws Exception {
        server = new OfferServerStandIn();
        // No remote download interval: the scheduler falls back to its own (30 days).
        OfferSettings.configure(app, server, "fb_ad_revenue_file_download_interval", "");
        // The sheet is sent encrypted the way the client's (empty) key reads it: AES, zero key and iv.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new IvParameterSpec(new byte[16]));
        server.files.put("/revenue/facebook_RevenueSheet.z", Base64.encode(
                cipher.doFinal(sheet.getBytes("UTF-8")), Base64.DEFAULT));
    }
}
