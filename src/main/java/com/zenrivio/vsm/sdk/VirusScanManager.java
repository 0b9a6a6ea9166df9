package com.zenrivio.vsm.sdk;

import android.content.Context;

import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.android.alivelock.AliveLockManagerDelegate;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.vsm.core.report.ScanReporter;
import com.zenrivio.vsm.sdk.manager.DeviceScanMgrImpl;
import com.zenrivio.vsm.sdk.manager.McsUpdateMgrImpl;
import com.zenrivio.vsm.sdk.manager.RealtimeScanMgrImpl;
import com.zenrivio.vsm.sdk.manager.ThreatMgr;
import com.zenrivio.vsm.sdk.manager.ThreatMgrImpl;
import com.zenrivio.vsm.sdk.manager.TrustedThreatMgr;

/**
 * Controller to manage the lifecycle of scan services.
 * This class defines the flow to initialize all submodules.
 */
public class VirusScanManager {
    /**
     * Lazily created singleton. getInstance is synchronized on the class, so at most one
     * controller exists.
     */
    private static VirusScanManager instance                = null;
    private static Object           stateLock               = new Object();
    private Context                 appContext              = null;
    private AliveLock               aliveLock;
    /**
     * Initialization state, guarded by stateLock: 0 not started, 1 in progress, 2 all managers
     * created and registered. The shown code only moves it forward.
     */
    private int                     state                   = 0;
    /**
     * Last value passed to setActive. isActive reports it only once state is 2.
     */
    private boolean                 running                 = false;
    private ScanMgr                 deviceScanMgr           = null;
    private ScanEventMgr            realtimeScanMgr         = null;
    private VsmThreatMgr            threatMgr               = null;
    private ScanQueue               trustedThreatMgr        = null;
    private McsUpdateMgr            mcsUpdateMgr            = null;
    private ProtectionMgr           quarantineMgr           = null;
    private ThreatStore             ignoreFileMgr           = null;

    private VirusScanManager(Context c) {
        // Keeps the application context so the singleton does not hold on to a short-lived
        // context.
        appContext = c.getApplicationContext();
    }

    /**
     * Gets the singleton instance to control SDK lifecycle.
     * @param c the context used by scan services.
     * @return the controller object.
     */
    public synchronized static VirusScanManager getInstance(Context c) {
        if (null == instance) {
            // A null context yields null only while no instance exists. After that, any argument
            // returns the existing instance.
            if (null == c) {
                return null;
            }

            instance = new VirusScanManager(c);
        }

        return instance;
    }

    /**
     * Gets an instance of installed module with specific name
     * @param moduleName module name
     * @return module object
     */
    public Object getManager(String moduleName) {
        Object result = null;

        synchronized (stateLock) {
            // Manager fields are read only after init has published state 2, so callers never see
            // a manager before registration has finished.
            if (2 != state) {
                return result;
            }
        }

        // Unknown names return null. moduleName must not be null, because equals is called on it.
        if (moduleName.equals("sdk:DeviceScanMgr")) {
            result = deviceScanMgr;
        } else if (moduleName.equals("sdk:RealtimeScanMgr")) {
            result = realtimeScanMgr;
        } else if (moduleName.equals("sdk:ThreatMgr")) {
            result = threatMgr;
        } else if (moduleName.equals("sdk:TrustedThreatMgr")) {
            result = trustedThreatMgr;
        } else if (moduleName.equals("sdk:McsUpdateMgr")) {
            result = mcsUpdateMgr;
        } else if (moduleName.equals("sdk:QuarantineMgr")) {
            result = quarantineMgr;
        } else if (moduleName.equals("sdk:IgnoreFileMgr")) {
            result = ignoreFileMgr;
        }

        return result;
    }

    /**
     * Initialize scan services.
     * @param registry the registry to provide modules' instances.
     */
    public void init(SdkRegistry registry) {
        synchronized (stateLock) {
            switch (this.state) {
            // The first caller claims initialization by moving to 1. It then does the work outside
            // the lock.
            case 0: this.state = 1; break;
            case 2: return;
            // State 1 means another thread is initializing, so wait until it publishes 2. The loop
            // re-checks the state after each wakeup, and exceptions keep it waiting.
            default:
                while (2 != this.state) {
                    try {
                        stateLock.wait();
                    } catch (Exception e) {
                        // Do nothing
                    }
                }

                return; // all managers are initialized
            }
        }

        // Every manager is created and registered between beginInit and endInit.
        registry.beginInit();

        deviceScanMgr = DeviceScanMgrImpl.getInstance(appContext);
        registry.registerManager("sdk:DeviceScanMgr", deviceScanMgr);

        realtimeScanMgr = RealtimeScanMgrImpl.getInstance(appContext);
        registry.registerManager("sdk:RealtimeScanMgr", realtimeScanMgr);

        threatMgr = ThreatMgr.getInstance(appContext);
        registry.registerManager("sdk:ThreatMgr", threatMgr);

        trustedThreatMgr = TrustedThreatMgr.getInstance(appContext);
        registry.registerManager("sdk:TrustedThreatMgr", trustedThreatMgr);

        ignoreFileMgr = ThreatStoreImpl.getInstance(appContext);
        registry.registerManager("sdk:IgnoreFileMgr", ignoreFileMgr);

        mcsUpdateMgr = McsUpdateMgrImpl.getInstance(appContext);
        registry.registerManager("sdk:McsUpdateMgr", mcsUpdateMgr);
        
        quarantineMgr = ThreatMgrImpl.getInstance(appContext);
        registry.registerManager("sdk:QuarantineMgr", quarantineMgr);

        registry.endInit();
        Log2.debug("VirusScanMgr", "Virus scan manager initialized.");

        // Setting 2 and calling notifyAll under the lock releases every thread blocked in init.
        synchronized (stateLock) {
            this.state = 2;
            stateLock.notifyAll();
        }
    }

    /**
     * Start or stop scan services.
     * @param val true to enable all the modules, otherwise false.
     */
    /**
     * Registers the managers in the builder's registry; the first call initializes them.
     */
    public void setBuilder(SdkRegistry registry) {
        init(registry);
    }

    public void setActive(boolean val) {
        synchronized (stateLock) {
            // Calls made before initialization completes are ignored.
            if (2 != this.state) {
                return;
            }
        }

        running = val;
        // At most one alive lock is held. It is acquired on the first activation and released on
        // deactivation, so repeated calls with the same value do not stack.
        synchronized (stateLock) {
            if (val) {
                if (null == aliveLock) {
                    aliveLock = new AliveLockManagerDelegate(appContext).acquire("VirusScanMgr");
                }
            } else if (null != aliveLock) {
                aliveLock.release(appContext);
                aliveLock = null;
            }
        }

        ((ScanModule) deviceScanMgr).setEnabled(val);
        ((ScanModule) realtimeScanMgr).setEnabled(val);
        ((ScanModule) threatMgr).setEnabled(val);
        ((ScanModule) trustedThreatMgr).setEnabled(val);
        ((ScanModule) mcsUpdateMgr).setEnabled(val);
        ((ScanModule) ignoreFileMgr).setEnabled(val);
    }

    /**
     * Checks if the scan services have been enabled.
     * @return true if the scan services is enabled, otherwise false.
     */
    public boolean isActive() {
        synchronized (stateLock) {
            // Stays false until init completes, because setActive ignores earlier calls.
            if (2 != this.state) {
                return false;
            }
        }

        return running;
    }

    /**
     * Sets the logging verbose level.
     *
     * @param val    true to enable debug logging, otherwise false.
     */
    public void setDebugLogging(boolean val) {
        ScanReporter.setDebugLogging(val);
    }
}
