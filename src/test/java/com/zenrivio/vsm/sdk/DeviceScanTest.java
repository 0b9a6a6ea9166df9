package com.zenrivio.vsm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.dsf.scan.core.ObjectEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.AppEnumerator;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsScanner;
import com.zenrivio.utils.TrustAppPolicy;
import com.zenrivio.utils.TrustFilePolicy;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.core.scan.ScanRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * On-demand scans through the device scan manager, as the app's start (VSMComponent under the
 * licence) sets it up, with the local engine and its signature list.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest {
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private Context context;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        assertTrue(VirusScanManager.getInstance(context).isActive());
        dir = new File(context.getCacheDir(), "scan");
        dir.mkdirs();
    }

    public static void install(Context context, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("US-ASCII"));
        out.close();
    }

    /**
     * Runs a manual scan of the apps and the test folder and returns what it found.
     */
    static List<Threat> scan(Context context, File dir) throws Exception {
        LinkedList<ScanPolicy> policies = new LinkedList<ScanPolicy>();
        policies.add(new TrustAppPolicy(context));
        policies.add(new TrustFilePolicy(context));
        LinkedList<ObjectScanner> scanners = new LinkedList<ObjectScanner>();
        scanners.add(new McsScanner(context));
        LinkedList<ObjectEnumerator> sources = new LinkedList<ObjectEnumerator>();
        sources.add(new AppEnumerator(context, false));
        sources.add(new FileEnumerator(context, dir.getPath()));
        final List<Threat> found = new ArrayList<Threat>();
        final CountDownLatch done = new CountDownLatch(1);
        ScanMgr mgr = (ScanMgr) VirusScanManager.getInstance(context).getManager("sdk:DeviceScanMgr");
        mgr.startScan(new ScanRequest("DeviceScanManual", policies, scanners, sources, false), new ScanMgr.ScanListener() {
            public void onScanStarted(ScanMgr.ScanTask task) {
            }

            public void onObjectScanned(ScanMgr.ScanTask task, ScanObj obj) {
            }

            public void onObjectResult(ScanMgr.ScanTask task, ScanObj obj, int result) {
            }

            public void onThreat(ScanMgr.ScanTask task, Threat info) {
            }

            public void onThreatsFound(ScanMgr.ScanTask task, int count, List<Threat> info) {
                found.addAll(info);
                done.countDown();
            }

            public void onScanFinished(ScanMgr.ScanTask task) {
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return found;
    }

    @Test
    public void manualScanFindsTheSignedAppAndTheEicarFile() throws Exception {
        install(context, "com.example.fakebank");
        install(context, "com.example.calculator");
        write(new File(dir, "eicar.com"), EICAR);
        write(new File(dir, "readme.txt"), "hello");

        List<Threat> threats = scan(context, dir);

        assertEquals(2, threats.size());
        List<String> keys = new ArrayList<String>();
        for (Threat t : threats) {
            keys.add(t.getKey() + " " + t.getName());
        }
        assertTrue(keys.toString(), keys.contains("app://com.example.fakebank Android/FakeBank.A"));
        assertTrue(keys.toString(), keys.contains("file://" + new File(dir, "eicar.com").getPath() + " EICAR-Test-File"));
        // The threat list and its notification, as the app's observer keeps them.
        assertEquals(2, ((VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr")).getCount());
        TrayNotification ntf = NotificationTray.getInstance(context).getNotification(threatNotificationId(context));
        assertEquals(context.getString(R.string.ntf_helper_threats_found, 2), ntf.tickerText.toString());
    }

    static int threatNotificationId(Context context) {
        return context.getResources().getInteger(R.integer.ntf_helper_threat_id);
    }

    @Test
    public void cleanDeviceGivesNoThreat() throws Exception {
        install(context, "com.example.calculator");
        write(new File(dir, "readme.txt"), "hello");

        assertEquals(0, scan(context, dir).size());
        assertNull(NotificationTray.getInstance(context).getNotification(threatNotificationId(context)));
    }
}
