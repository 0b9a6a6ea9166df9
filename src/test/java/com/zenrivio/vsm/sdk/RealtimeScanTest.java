package com.zenrivio.vsm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.vsmandroid.AlertDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/**
 * The on-access scan of an app as the package-added broadcast reports it, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeScanTest {

    /**
     * Hands the broadcast to the receivers the manifest registers for its action, as the system
     * does (Robolectric drops the filters' data schemes, so it would not match them itself).
     */
    public static void deliver(Context context, Intent intent) {
        for (ShadowApplication.Wrapper w : shadowOf((Application) context).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(intent.getAction())) {
                w.broadcastReceiver.onReceive(context, intent);
            }
        }
    }

    /**
     * The next activity the app starts, as the main looper runs it.
     */
    static Intent awaitStartedActivity(Application context) throws Exception {
        Intent started = null;
        for (int i = 0; i < 300 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(context).getNextStartedActivity();
            Thread.sleep(100);
        }
        return started;
    }

    @Test
    public void installedAppIsScannedAndItsThreatShown() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        VsmThreatMgr threats = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");

        DeviceScanTest.install(context, "com.example.fakebank");
        deliver(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fakebank")));

        Intent alert = awaitStartedActivity(context);
        assertTrue(threats.hasThreat("com.example.fakebank"));
        assertEquals(AlertDetails.class.getName(), alert.getComponent().getClassName());

        // The details screen opens with the caption and notch at the trojan's risk level (red).
        AlertDetails details = Robolectric.buildActivity(AlertDetails.class, alert).setup().get();
        assertEquals(RiskLevel.Risk.ordinal(), details.findViewById(R.id.app_caption).getBackground().getLevel());
        GradientDrawable notch = (GradientDrawable) details.findViewById(R.id.notch).getBackground().getCurrent();
        assertEquals(context.getColor(R.color.text_red), notch.getColor().getDefaultColor());
    }

    private static boolean awaitThreat(VsmThreatMgr threats, File f) throws Exception {
        for (int i = 0; i < 100 && !threats.hasThreat("file://" + f.getPath()); i++) {
            Thread.sleep(100);
        }
        return threats.hasThreat("file://" + f.getPath());
    }

    @Test
    public void storageIsScannedOnBootAndWhenACardIsMounted() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        VsmThreatMgr threats = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");

        File onStorage = new File(Environment.getExternalStorageDirectory(), "eicar.com");
        DeviceScanTest.write(onStorage, DeviceScanTest.EICAR);
        deliver(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(awaitThreat(threats, onStorage));

        // Media events in the first two minutes after boot are the boot's own.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        File card = new File(context.getCacheDir(), "sdcard1");
        card.mkdirs();
        File onCard = new File(card, "eicar.com");
        DeviceScanTest.write(onCard, DeviceScanTest.EICAR);
        deliver(context, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + card.getPath())));
        assertTrue(awaitThreat(threats, onCard));
    }
}
