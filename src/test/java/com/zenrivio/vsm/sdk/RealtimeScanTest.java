package com.zenrivio.vsm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.vsm.DefaultBuilder;
import com.zenrivio.vsm.core.scan.PackageScanner;
import com.zenrivio.vsmandroid.ScanStrategyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The on-access scan of an app as the package-added broadcast reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeScanTest {

    /**
     * Hands the broadcast to the receivers the manifest registers for its action, as the system
     * does (Robolectric drops the filters' data schemes, so it would not match them itself).
     */
    static void deliver(Context context, Intent intent) {
        for (ShadowApplication.Wrapper w : shadowOf((Application) context).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(intent.getAction())) {
                w.broadcastReceiver.onReceive(context, intent);
            }
        }
    }

    @Test
    public void installedAppIsScannedAndItsThreatReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        VirusScanManager vsm = VirusScanManager.getInstance(context);
        vsm.setBuilder(new DefaultBuilder(context, null));
        vsm.setActive(true);
        ScanEventMgr realtime = (ScanEventMgr) vsm.getManager("sdk:RealtimeScanMgr");
        realtime.setQuery(new ScanStrategyProvider(context));
        final List<String> reports = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        realtime.addListener(new ScanEventMgr.ScanEventListener() {
            public void onPropertyChanged(String type, String name) {
            }

            public void onObject(ScanObj obj, int state) {
            }

            public void onResult(ScanResult info) {
            }

            public void onReport(String id, String type, List<ScanResult> threats) {
                for (ScanResult r : threats) {
                    reports.add(id + " " + type + " " + r.getThreats()[0].getName());
                }
                done.countDown();
            }
        });
        new PackageScanner(context, realtime).start();

        DeviceScanTest.install(context, "com.example.fakebank");
        deliver(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fakebank")));

        for (int i = 0; i < 300 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, done.getCount());
        assertEquals("[OasScanApp com.example.fakebank Android/FakeBank.A]", reports.toString());
    }
}
