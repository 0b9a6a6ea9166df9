/*
 * Presents the QuarantineManager through the ProtectionMgr interface. Every call is delegated to
 * that manager, which is obtained once with the application context when the single instance is
 * first created by getInstance. The level reported is the number of quarantined items.
 */
package com.zenrivio.vsm.sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.utils.ChangeObserver;
import com.zenrivio.vsm.sdk.ProtectionMgr;
import com.zenrivio.vsm.sdk.ScanModule;

public class ThreatMgrImpl extends ScanModule implements ProtectionMgr {
    private static Object instanceLock = new Object();
    private static ThreatMgrImpl instance = null;
    private Context context = null;
    private QuarantineManager threatManager = null;
    
    /**
     * Returns null only when no instance exists and context is null; later calls return the same
     * instance.
     */
    public static ThreatMgrImpl getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                if (context == null)
                    return null;
                instance = new ThreatMgrImpl(context);
            }
            return instance;
        }
    }

    private ThreatMgrImpl(Context context) {
        this.context = context.getApplicationContext();
        threatManager = QuarantineManager.getInstance(this.context);
    }

    @Override
    protected void onStop() {
        // Do nothing
    }

    @Override
    public boolean isEnabled() {
        return threatManager.isEnabled();
    }

    @Override
    public int getLevel() {
        // The level is the count of quarantined items, not a fixed scale.
        return threatManager.getQuarantinedCount();
    }

    @Override
    public void addListener(ChangeObserver listener) {
        threatManager.registerObserver(listener);
    }

    @Override
    public void removeListener(ChangeObserver listener) {
        threatManager.unregisterObserver(listener);
    }

    @Override
    public boolean isProtected(String filePathOrPkg) {
        // A null or empty path or package is never reported as protected.
        if (TextUtils.isEmpty(filePathOrPkg))            
            return false;
        
        return threatManager.isQuarantined(filePathOrPkg); 
    }
}
