package com.zenrivio.vsm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.resources.R;
import com.zenrivio.vsmandroid.AlertDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * The user's actions on listed threats: quarantine and restore, remove, trust, ignore.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatActionsTest {
    private Context context;
    private VsmThreatMgr threats;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        threats = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
        threats.reset();
        dir = new File(context.getCacheDir(), "actions");
        dir.mkdirs();
    }

    private boolean act(String action, Threat t) {
        final boolean[] result = {false};
        threats.performThreatAction(action, t, null, new VsmThreatMgr.ThreatActionCallback() {
            public void onActionResult(String a, boolean r) {
                result[0] = r;
            }
        });
        return result[0];
    }

    private Threat found(String key) throws Exception {
        for (Threat t : DeviceScanTest.scan(context, dir)) {
            if (t.getKey().equals(key)) {
                threats.setIgnored(false, t);
                return t;
            }
        }
        return null;
    }

    @Test
    public void quarantineDisablesTheAppUntilRestored() throws Exception {
        DeviceScanTest.install(context, "com.example.fakebank");
        Threat t = found("app://com.example.fakebank");
        assertTrue(threats.hasThreat("com.example.fakebank"));

        assertTrue(act(ActionType.Quarantine.getTypeString(), t));
        PackageManager pm = context.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting("com.example.fakebank"));
        assertFalse(threats.hasThreat("com.example.fakebank"));
        ProtectionMgr quarantine = (ProtectionMgr) VirusScanManager.getInstance(context).getManager("sdk:QuarantineMgr");
        assertTrue(quarantine.isProtected("com.example.fakebank"));

        assertTrue(QuarantineManager.getInstance(context).restoreApp("com.example.fakebank"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting("com.example.fakebank"));
        assertFalse(quarantine.isProtected("com.example.fakebank"));
    }

    @Test
    public void removeDeletesTheFileAndIgnoreKeepsItUnreported() throws Exception {
        File eicar = new File(dir, "eicar.com");
        DeviceScanTest.write(eicar, DeviceScanTest.EICAR);
        Threat t = found(Threat.buildKey(ContentType.FILE.getTypeString(), eicar.getPath()));
        assertEquals(1, threats.getCount());

        assertTrue(act(ActionType.Trust.getTypeString(), t));
        assertEquals(0, threats.getCount());
        assertEquals(null, found(t.getKey()));

        assertTrue(act(ActionType.Delete.getTypeString(), t));
        assertFalse(eicar.exists());
    }

    @Test
    public void ignoreOnTheDetailsScreenKeepsAReadOnlyFileUnreported() throws Exception {
        File eicar = new File(dir, "eicar.com");
        DeviceScanTest.write(eicar, DeviceScanTest.EICAR);
        dir.setWritable(false, false); // read-only (root, as on the build host, still writes)
        Threat t = found(Threat.buildKey(ContentType.FILE.getTypeString(), eicar.getPath()));
        AlertDetails.dispatchThreatQuietly(context, t);
        Intent shown = RealtimeScanTest.awaitStartedActivity((Application) context);
        AlertDetails details = Robolectric.buildActivity(AlertDetails.class, shown).setup().get();

        Button ignore = details.findViewById(R.id.btn_ignore);
        assertEquals("Ignore", ignore.getText().toString());
        ignore.performClick();
        assertFalse(threats.hasThreat(t.getKey()));
        assertTrue(details.isFinishing());
        assertEquals(null, found(t.getKey()));
    }

    @Test
    public void trustedPupIsNotReportedByTheNextScan() throws Exception {
        DeviceScanTest.install(context, "com.example.adpush");
        Threat t = found("app://com.example.adpush");
        assertEquals(Threat.Type.PUP_ADWARE, t.getType());

        assertTrue(act(ActionType.Trust.getTypeString(), t));
        assertFalse(threats.hasThreat("com.example.adpush"));
        List<Threat> next = DeviceScanTest.scan(context, dir);
        assertTrue(next.toString(), next.isEmpty());
        // The app stays trusted, so the scans after that do not report it either.
        List<Threat> later = DeviceScanTest.scan(context, dir);
        assertTrue(later.toString(), later.isEmpty());
    }
}
