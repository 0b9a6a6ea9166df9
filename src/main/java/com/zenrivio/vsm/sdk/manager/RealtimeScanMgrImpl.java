/*
 * Runs on-access scans of single targets with DeviceScan, allowing at most maxConcurrentScans at
 * once and queuing the rest in arrival order. Each scan's plugins and rules come from the
 * ThreatQuery given to setQuery, and its OasScanListener reports clean objects, detections and the
 * finish back to this manager. On finish, app results that the trusted-threat manager removes are
 * dropped, observers get the report, and one queued request is started. Paths scanned by an
 * McsFileScanner plugin are kept in pendingPaths, so that later onThreatFound and onScanProgress
 * calls notify observers once per recorded path.
 */
package com.zenrivio.vsm.sdk.manager;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.DeviceScan;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.ScanTarget;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.Detection;
import com.zenrivio.dsf.scan.impl.McsFileScanner;
import com.zenrivio.dsf.scan.impl.PathScanObj;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.vsm.core.report.ScanReporter;
import com.zenrivio.vsm.sdk.ScanEventMgr;
import com.zenrivio.vsm.sdk.ScanModule;
import com.zenrivio.vsm.sdk.ScanQueue;
import com.zenrivio.vsm.sdk.VirusScanManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RealtimeScanMgrImpl extends ScanModule implements
        ScanEventMgr {
    private static final String TAG = "RealtimeScanMgrImpl";
    private static Object instanceLock = new Object();
    private static RealtimeScanMgrImpl instance = null;    
    private Context context = null;
    /**
     * Paths recorded from finished scans; each is removed on its first later threat or clean
     * report, which is what limits observer notification to once per recorded path.
     */
    private HashSet<String> pendingPaths = new HashSet<String>();
    /**
     * Maps each running scan's callback to its request; its size is the number of active scans and
     * it doubles as the lock for them.
     */
    private Map<DeviceScan.ScanListener, ScanRequest> activeScans =
        new HashMap<DeviceScan.ScanListener, ScanRequest> ();
    private List<ScanRequest> queuedRequests = new LinkedList<ScanRequest>();    
    private ItemStore<ScanEventListener> observers = 
            new ListItemStore<ScanEventListener>();
    /**
     * With the value 3, a fourth request made while three scans run goes to queuedRequests.
     */
    private static int maxConcurrentScans = 3;
    private ScanEventMgr.ThreatQuery listener = null;
    
    /**
     * For queued requests only the type and target are set; plugins and the DeviceScan stay null
     * until startScan builds a fresh request.
     */
    private static class ScanRequest {
        public final String oasType;
        public final ScanTarget request;
        public final List<ObjectScanner> plugins;
        public final DeviceScan scan;
        
        public ScanRequest(String oasType, ScanTarget request,
                List<ObjectScanner> plugins, DeviceScan scan) {
            this.oasType = oasType;
            this.request = request;
            this.plugins = plugins;
            this.scan = scan;
        }
    }

    public static RealtimeScanMgrImpl getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                if (context == null)
                    return null;
                
                instance = new RealtimeScanMgrImpl(context);
                // init runs once, right after the single instance is created under instanceLock.
                instance.init();
            }
            return instance;
        }
    }

    private RealtimeScanMgrImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    private void init() {
        Log2.debug(TAG, "init.");
    }

    private void startScan(String scannerType, ScanTarget target) {
       List<String> scanPaths = new LinkedList<String>();

       // The query from setQuery is used without a null check, so it must be set before any scan
       // starts.
       List<ScanPolicy> rulesObjects = listener.lookupThreats(scannerType);
       if (rulesObjects == null)
           rulesObjects = new LinkedList<ScanPolicy>();

       List<ObjectScanner> excludes = listener.lookupEntries(scannerType);
       if (excludes == null)
           excludes = new LinkedList<ObjectScanner>();

       DeviceScan deviceScan = new DeviceScan(context);
       deviceScan.prepare();

       deviceScan.setTarget(target);
       // scan path
       scanPaths.add(target.getPath());

       // plugins
       for (ObjectScanner exclude : excludes) {
            deviceScan.addPlugin(exclude);
       }

       // rules objects
       for (ScanPolicy rule : rulesObjects) {
            deviceScan.addRule(rule);
       }

       // setup callback
       OasScanListener listener = new OasScanListener(context, this);
       deviceScan.setListener(listener);

       // The request is registered before the scan starts, so a finish callback can always find it
       // in activeScans.
       synchronized (activeScans) {
            ScanRequest request = new ScanRequest(scannerType,
                    target, excludes, deviceScan);
            activeScans.put(listener, request);
       }

       // start scan
       deviceScan.start(scanPaths);

       // notify
       notifyObserverScanStart(scannerType, target.getAttrInfo());
    }

    /**
     * A slot may have freed between the caller's check and the enqueue, so capacity is checked
     * again and at most one queued request is started.
     */
    private void queueOasRequest(String payload, ScanTarget request) {
        Log2.debug(TAG, "queueOasRequest.");
        synchronized (queuedRequests) {
            queuedRequests.add(new ScanRequest(payload, request, null, null));
        }
        
        if (canScanNow())
            serveQueuedRequests();
    }
    
    private boolean canScanNow() {
        synchronized(activeScans) {
            int size  = activeScans.size();
            
            if (Log2.isLoggable(TAG, Log.DEBUG))
                Log2.debug(TAG, "mScanTaskMap size is: " + size);
            
            // Example: with 2 scans running, 2 < 3 allows a new scan; with 3 it does not.
            return size < maxConcurrentScans;
        }        
    }

 private void handleOasRequest(String scanType, ScanTarget request) {
        Log2.debug(TAG, "handleOasRequest.");
        if (canScanNow())
            startScan(scanType, request);
        else
            queueOasRequest(scanType, request);
    }
 
    private void notifyObserverScanStart(String payload, String attrInfo) {
        Log2.debug(TAG, "notifyObserverScanStart.");
        if (!isEnabled2())
            return;
        for (ScanEventListener listener : observers.getItems())
            listener.onPropertyChanged(payload, attrInfo);
    }
    
    private void notifyObserverScanClean(ScanObj scanObj, int nToken) {
        Log2.debug(TAG, "notifyObserverScanClean.");
        if (!isEnabled2())
            return;
        for (ScanEventListener listener : observers.getItems())
            listener.onObject(scanObj, nToken);
    }
    
    private void notifyObserverScanDetect(ScanResult mcsDetectResult) {
        Log2.debug(TAG, "notifyObserverScanDetect.");
        if (!isEnabled2())
            return;
        for (ScanEventListener listener : observers.getItems())
            listener.onResult(mcsDetectResult);
    }

    private void notifyObserverScanFinish(String payload, String attr, List<ScanResult> result) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "notifyObserverScanFinish for oasScannerType: " + payload);
        }
        if (!isEnabled2())
            return;
        for (ScanEventListener listener : observers.getItems())
            listener.onReport(payload, attr, result);
    }

    private void serveQueuedRequests() {
        Log2.debug(TAG, "serveQueuedRequests.");
        ScanRequest request = null;
        synchronized (queuedRequests) {
            if (!queuedRequests.isEmpty())
                request = queuedRequests.remove(0);
        }
        if (request != null)
            startScan(request.oasType, request.request);
    }
    
    private static class OasScanListener implements DeviceScan.ScanListener {
        private Context context = null;
        private RealtimeScanMgrImpl owner = null;

        public OasScanListener(Context context, RealtimeScanMgrImpl owner) {
            this.owner = owner;
            this.context = context.getApplicationContext();
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onClean(ScanObj obj, int nToken) {
            owner.notifyObserverScanClean(obj, nToken);
        }

        @Override
        public void onDetected(final ScanResult result) {
            owner.notifyObserverScanDetect(result);
        }

        @Override
        public void onFinished(final DeviceScan.DoneState status, final List<ScanResult> result) {
            // The finish handling runs as a task on TaskExecutor instead of inside the scan
            // callback itself.
            TaskExecutor.execute(new TraceableRunnable("VSM", "oas_finish") {
                @Override
                public void run() {
                    owner.handleScanFinish(OasScanListener.this, result);
                }
            });
        }

        @Override
        public void onScanned(ObjectScanner plugin, ScanObj obj) {
            // Detections stored as attributes under these two keys are reported with the value 2
            // and then removed from the object.
            Detection mcsObj = (Detection) obj.getAttribute("McsObjectScanner.Detected.Obj");
            if (mcsObj != null) {
                ScanReporter.reportDetection(context, plugin, mcsObj, 2);
                obj.removeAttribute("McsObjectScanner.Detected.Obj");
            }
            mcsObj = (Detection) obj.getAttribute("CloudAppScanner.Detected.Obj");
            if (mcsObj != null) {
                ScanReporter.reportDetection(context, plugin, mcsObj, 2);
                obj.removeAttribute("CloudAppScanner.Detected.Obj");
            }
        }
    }

    /**
     * A null lookup result means this callback is not in activeScans, and nothing is reported or
     * started.
     */
    private void handleScanFinish(DeviceScan.ScanListener scanListener, List<ScanResult> result) {
        ScanRequest request = null;
        synchronized (activeScans) {
            Log2.debug(TAG, "handleScanTaskFinish.");
            // remove from map
            request = activeScans.remove(scanListener);
        }
        if (request != null) {
            this.recordExcludedPaths(request.plugins);
            // The results are copied so that trusted entries can be removed without changing the
            // list the scan passed in.
            List<ScanResult> threats = new LinkedList<ScanResult>(result);
            ScanQueue trusted = (ScanQueue) VirusScanManager.getInstance(context).getManager("sdk:TrustedThreatMgr");
            if (trusted != null && threats != null && threats.size() > 0) {
                Iterator<ScanResult> it = threats.iterator();
                while (it.hasNext()) {
                    ScanResult threat = it.next();
                    String type = threat.getContentType();
                    // Only app content is checked against the trusted queue; a result is dropped
                    // when removeEntry returns true for its path.
                    if (!type.equals(ContentType.APP.getTypeString())) {
                        continue;
                    }
                    if (trusted.removeEntry(threat.getScanObj().getPath())) {
                        it.remove();
                    }

                }
            }
            //notify threat result
            notifyObserverScanFinish(request.oasType, request.request.getAttrInfo(), threats);
            // see if there are other requests pending
            serveQueuedRequests();    
        }
    }
    
    /**
     * Takes only the first McsFileScanner among the plugins and adds its scanned paths to
     * pendingPaths; with no such plugin nothing is recorded.
     */
    private void recordExcludedPaths(List<ObjectScanner> plugins) {
        McsFileScanner mcsFileScanner = null;
        for (ObjectScanner plugin : plugins) {
            if (plugin instanceof McsFileScanner) {
                mcsFileScanner = (McsFileScanner) plugin;
                break;
            }
        }
        if (mcsFileScanner != null) {
            Set<String> scannedPaths = mcsFileScanner.getScannedPaths();
            if (scannedPaths != null && scannedPaths.size() > 0)
                this.pendingPaths.addAll(scannedPaths);
        }
    }
    
    @Override
    public void onThreatFound(Threat threat) {
        // Threats the ThreatManager already holds are ignored completely. A new threat is
        // reported, and observers hear about it only if its path was pending, using a ScanResult
        // built from the path.
        if (!ThreatManager.getInstance().contains(threat)) {
            Log2.debug(TAG, "reportDetection: report to threat manager.");
            ThreatManager.getInstance().reportDetection(threat);
            String path = threat.getPath();
            if (pendingPaths.remove(path)) {
                Log2.debug(TAG, "reportDetection: notify observer.");
                Threat[] threats = { threat };
                notifyObserverScanDetect(ScanResult.create(
                        new PathScanObj(this.context, path), threats,
                        McsFileScanner.getInstance(this.context)));
            }
        }
    }

    @Override
    public void onScanProgress(ScanObj scanObj, int nToken) {
        Log2.debug(TAG, "reportClean: report to threat manager.");
        // Clean results always reach the ThreatManager; observers are notified only for a path
        // that was pending, which is then removed.
        ThreatManager.getInstance().reportClean(scanObj.getId(), nToken);
        
        if (pendingPaths.remove(scanObj.getPath())) {
            Log2.debug(TAG, "reportClean: notify observer.");
            notifyObserverScanClean(scanObj, nToken);
        }
    }

    @Override
    protected void onStop() {
    }

    @Override
    public void addListener(ScanEventListener listener) {
        if (listener != null)
            observers.add(listener);
    }

    @Override
    public void removeListener(ScanEventListener listener) {
        observers.remove(listener);
    }

    @Override
    public void setQuery(ThreatQuery threatQuery) {
        listener = threatQuery;
    }

    @Override
    public void scanPath(String payload, ScanTarget request) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "scan" + payload);
        }
        // While isEnabled2 returns false the request is dropped, not queued.
        if (isEnabled2())
            handleOasRequest(payload, request);
    }
}
