package com.zenrivio.vsm;

import android.content.Context;

import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.core.scan.OnBootScanner;
import com.zenrivio.vsm.core.scan.OnInsertScanner;
import com.zenrivio.vsm.core.scan.PackageScanner;
import com.zenrivio.vsm.core.scan.ScanModule;
import com.zenrivio.vsm.core.scan.ScanPolicy;
import com.zenrivio.vsm.sdk.ScanEventMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsmandroid.ScanStrategyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The on-access scans: an app as it is installed (when "PackageScan" is on), the removable
 * storage after boot and when it is mounted (when "FilesScan" is on), while "OasSwitch" is on.
 */
public class OasManager implements Settings2.SettingsListener {
    private static OasManager instance = null;
    private final Context context;
    private final List<ScanModule> modules = new ArrayList<ScanModule>();
    private boolean started = false;

    private OasManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized OasManager getInstance(Context context) {
        if (instance == null) {
            instance = new OasManager(context);
        }
        return instance;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        ScanEventMgr eventMgr = (ScanEventMgr) VirusScanManager.getInstance(context)
                .getManager("sdk:RealtimeScanMgr");
        if (eventMgr == null) {
            return;
        }
        ScanStrategyProvider strategy = new ScanStrategyProvider(context);
        eventMgr.setQuery(strategy);
        ScanPolicy policy = new ScanPolicy(strategy.lookupEntries(null), null);
        modules.add(new PackageScanner(context, eventMgr));
        modules.add(new OnBootScanner(context, eventMgr, policy));
        modules.add(new OnInsertScanner(context, eventMgr, policy));
        started = true;
        Settings2.getInstance(context).registerListener(this);
        apply();
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        Settings2.getInstance(context).unregisterListener(this);
        for (ScanModule m : modules) {
            m.stop();
        }
        modules.clear();
        started = false;
    }

    private synchronized void apply() {
        Settings2 s = Settings2.getInstance(context);
        boolean on = s.getBoolean("SETTINGS", "OasSwitch", true);
        for (ScanModule m : modules) {
            boolean wanted = on && (m instanceof PackageScanner
                    ? s.getBoolean("SETTINGS", "PackageScan", true)
                    : s.getBoolean("SETTINGS", "FilesScan", true));
            if (wanted) {
                m.start();
            } else {
                m.stop();
            }
        }
    }

    @Override
    public void onSettingChanged(String key, String value) {
        if ("OasSwitch".equals(key) || "PackageScan".equals(key) || "FilesScan".equals(key)) {
            apply();
        }
    }
}
