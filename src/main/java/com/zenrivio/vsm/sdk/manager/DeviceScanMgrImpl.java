/*
 * Queues full-device scan requests as sessions and runs at most maxConcurrent of them, one by
 * default, through DeviceScan, relaying the engine's callbacks to listeners. startScan and
 * startBackgroundScan add a ScanSession to queuedScans under queueLock. startNextPending then
 * moves the head of the queue into activeScans, and launchScan builds a DeviceScan from the
 * request's scanners, containers and policies. Each session forwards engine callbacks first to its
 * own listeners and then, through dispatchEvent, to the manager-wide listeners as numbered events.
 * Starting, listing, removing and dispatching depend on the static enabled flag in ScanModule, and
 * disabling cancels queued and running work through onStop.
 */
package com.zenrivio.vsm.sdk.manager;

import android.content.Context;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ObjectEnumerator;
import com.zenrivio.dsf.scan.core.DeviceScan;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanState;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.Detection;
import com.zenrivio.vsm.core.report.ScanReporter;
import com.zenrivio.vsm.sdk.ScanModule;
import com.zenrivio.vsm.sdk.ScanMgr;
import com.zenrivio.vsm.sdk.ScanMgr.ScanFilter;
import com.zenrivio.vsm.sdk.ScanMgr.ScanListener;
import com.zenrivio.vsm.sdk.ScanMgr.ScanRequest;
import com.zenrivio.vsm.sdk.ScanMgr.ScanTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The implementation of manager to handle the requests of full device scan.
 */
public class DeviceScanMgrImpl extends ScanModule implements ScanMgr {
    /**
     * Guards only creation of the singleton; the session lists are guarded separately by
     * queueLock.
     */
    private static Object           instanceLock = new Object();
    private static DeviceScanMgrImpl instance   = null;
    /**
     * Application context, used to build each DeviceScan, to look up TrustedThreatMgr and to
     * report detections.
     */
    private Context                 appContext  = null;

    /**
     * One scan request with its own listeners; it is both the observer registered on a DeviceScan
     * and the ScanTask handed back to callers.
     */
    private final class ScanSession implements DeviceScan.ScanObserver, ScanTask {
        ScanRequest                                                        request       = null;
        /**
         * Per-session listeners; startScan adds more here when a caller joins an existing session
         * instead of creating one.
         */
        private final ItemStore<ScanListener> observers     = new ListItemStore<ScanListener>(1);
        private DeviceScan                scan          = null;
        /**
         * Last state read from the DeviceScan at detach time, so getScanState still answers after
         * scan is null; volatile because it is written on the callback path and read by callers.
         */
        private volatile ScanState                         cachedState;

        public ScanSession(ScanRequest req, ScanListener obs) {
            request = req;

            // adds first observer if given
            if (obs != null) {
                this.observers.add(obs);
            }
        }

        @Override
        public void onScanStarted() {
            for (ScanListener observer : observers.getItems()) {
                observer.onScanStarted(this);
            }

            // Session listeners hear first, then manager-wide listeners get event 1, but only
            // while the module is enabled.
            dispatchEvent(this, 1, null, 0);
        }

        @Override
        public void onScanDone(DeviceScan.DoneState state, List<Threat> threats) {
            // Drops detected apps from the trusted list
            List<Threat> vmthreats = new LinkedList<Threat>(threats);
            // Each app threat whose object id is currently trusted is removed from
            // TrustedThreatMgr, so a fresh detection cancels earlier trust.
            if ((vmthreats != null) || (vmthreats.size() > 0)) {
                for(Threat threat : vmthreats) {
                    if (threat.getContentType().equals(ContentType.APP.getTypeName())) {
                        if (TrustedThreatMgr.getInstance(appContext).isTrusted(
                                threat.getObject().getId())) {
                            TrustedThreatMgr.getInstance(appContext).remove(
                                    threat.getObject().getId());
                        }

                    }
                }
            }

            // detaches the internal scan before notifying observers
            detachScan();
            // Order matters: detaching caches the final state and stops further callbacks, and
            // leaving activeScans frees the slot that startNextPending checks below.
            removeActive(this);

            // notifies all the observers: 6 when finished, 4 when cancelled.
            final int event = (state == DeviceScan.DoneState.FINISHED) ? 6 : 4;
            for (ScanListener observer : observers.getItems()) {
                observer.onThreatsFound(this, event, threats);
            }

            dispatchEvent(this, event, vmthreats, 0);
            // Runs after removeActive, so with maxConcurrent 1 the next queued session is launched
            // from inside this callback.
            startNextPending();
        }

        /**
         * launchScan calls this before start, so the session observes the scan before the engine
         * can report anything; the lock pairs with detachScan and cancelScan.
         */
        void attachScan(DeviceScan sc) {
            synchronized (this) {
                scan = sc;
                scan.addObserver(this);
            }
        }

        @Override
        public void onObjectResult(ScanObj scanObj, int resultCnt) {
            for (ScanListener observer : observers.getItems()) {
                observer.onObjectResult(this, scanObj, resultCnt);
            }

            // Event 5 carries the scanned object as data and its result count as progress.
            dispatchEvent(this, 5, scanObj, resultCnt);
        }

        @Override
        public void onThreatDetected(Threat threat) {
            // A threat on an app whose object id is trusted is dropped without any notification;
            // threats of every other content type are forwarded as event 3.
            if (threat.getContentType().equals(ContentType.APP.getTypeName())) {
                if (!TrustedThreatMgr.getInstance(appContext).isTrusted(
                        threat.getObject().getId())) {
                    for (ScanListener observer : observers.getItems()) {
                        observer.onThreat(this, threat);
                    }

                    dispatchEvent(this, 3, threat, 0);
                }

            } else {
                for (ScanListener observer : observers.getItems()) {
                    observer.onThreat(this, threat);
                }

                dispatchEvent(this, 3, threat, 0);
            }

        }

        @Override
        public void onObjectScanned(ObjectScanner scanner, ScanObj scanObj) {
            // scan type: 1 manual, 8 initial, 4 scheduled
            int st = 1;
            // Only requests of the core ScanRequest subtype are reported; for others this callback
            // does nothing. The name selects the scan type code, e.g. "DeviceScanSchedule" gives
            // 4, while an unknown name keeps 1.
            if (request instanceof com.zenrivio.vsm.core.scan.ScanRequest) {
                com.zenrivio.vsm.core.scan.ScanRequest vreq =
                        (com.zenrivio.vsm.core.scan.ScanRequest) request;
                if ("DeviceScanInitial".equals(vreq.name)) {
                    st = 8;
                } else if ("DeviceScanManual".equals(vreq.name)) {
                    st = 1;
                } else if ("DeviceScanSchedule".equals(vreq.name)) {
                    st = 4;
                }

                // object scanner detection
                Detection threat = (Detection)scanObj.getAttribute(
                        "McsObjectScanner.Detected.Obj");
                if (null != threat) {
                    ScanReporter.reportDetection(appContext, scanner, threat, st);
                    // Removing the attribute after reporting keeps a later pass over this object
                    // from reporting the same detection again.
                    scanObj.removeAttribute("McsObjectScanner.Detected.Obj");
                }

                // cloud app scanner detection
                threat = (Detection)scanObj.getAttribute(
                        "CloudAppScanner.Detected.Obj");
                if (null != threat) {
                    ScanReporter.reportDetection(appContext, scanner, threat, st);
                    scanObj.removeAttribute("CloudAppScanner.Detected.Obj");
                }

                // Any present fail type, whatever its value, sends event 7 for the object to
                // manager-wide listeners only; session listeners are not told.
                Integer cloudAppFailType = (Integer)
                            scanObj.getAttribute("CloudAppScanner.FailType");
                if (cloudAppFailType != null) {
                    dispatchEvent(this, 7, scanObj, 0);
                }
            }
        }

        /**
         * Adds an observer for notifications of the session.
         * @param obs the observer object implementing scan interface.
         */
        void addObserver(ScanListener obs) {
            if (obs != null) {
                observers.add(obs);
            }
        }

        @Override
        public ScanRequest getRequest() {
            return request;
        }

        /**
         * Removes a specified observer from the current session.
         * @param obs the observer object to be removed.
         */
        void removeObserver(ScanListener obs) {
            if (obs != null) {
                observers.remove(obs);
            }
        }

        @Override
        public ScanState getScanState() {
            // After detach the cached final state is returned; before a scan is attached the
            // result is null.
            if (null != cachedState) {
                return cachedState;
            }

            DeviceScan current;
            synchronized (this) {
                if (null == scan) {
                    return null;
                }

                // The reference is copied under the lock and queried outside it, so the engine
                // call never runs while holding the session lock.
                current = scan;
            }

            return current.getState();
        }

        /**
         * Detaches the formal scan process from the session.
         */
        void detachScan() {
            DeviceScan removeScan;

            synchronized (this) {
                if (null == scan) {
                    return;
                }

                removeScan = scan;
                scan = null;
            }

            // State is read before the observer is dropped; a second detach returns early because
            // scan is already null.
            cachedState = removeScan.getState();
            removeScan.removeObserver(this);
        }

        /**
         * Cancels the scan process.
         */
        void cancelScan() {
            DeviceScan cancelScan;

            synchronized (this) {
                if (null == scan) {
                    return;
                }

                // Unlike detachScan, this keeps scan attached and leaves the session in
                // activeScans; both are cleared in onScanDone.
                cancelScan = scan;
            }

            cancelScan.cancel();
        }

        /**
         * Notifies observers that the session was cancelled.
         */
        void notifyCancelled() {
            // Used for sessions removed before they started; listeners get event 4 with an empty
            // list rather than null.
            List<Threat> nil = Collections.emptyList();
            for (ScanListener observer : observers.getItems()) {
                observer.onThreatsFound(this, 4, nil);
            }

            dispatchEvent(this, 4, nil, 0);
        }
    }

    private Object                  queueLock    = new Object();
    private ItemStore<ScanListener> observers    = new ListItemStore<ScanListener>();
    /**
     * Sessions already launched and not yet done; its size is compared against maxConcurrent.
     */
    private final List<ScanSession> activeScans  = new LinkedList<ScanSession>();
    /**
     * Sessions waiting for a free slot; startNextPending always takes index 0, so they run in
     * arrival order.
     */
    private final List<ScanSession> queuedScans  = new LinkedList<ScanSession>();
    /**
     * Caps active sessions in startNextPending, and caps active plus queued in startScan, so with
     * the default 1 a second startScan joins the first session.
     */
    private int                     maxConcurrent = 1;

    private DeviceScanMgrImpl(Context c) {
        appContext = c.getApplicationContext();
    }

    /**
     * Gets the singleton instance of this scan manager.
     * @param c the context used by scan services.
     * @return the instance of the scan manager.
     */
    public static DeviceScanMgrImpl getInstance(Context c) {
        // Returns null only when no instance exists yet and c is null; once created, later calls
        // ignore c.
        synchronized (instanceLock) {
            if (null == instance) {
                if (null == c) {
                    return null;
                }

                instance = new DeviceScanMgrImpl(c);

                Log2.info("DeviceScanMgrImpl", "New DeviceScanMgrImpl instance");
            }

            return instance;
        }
    }

    /**
     * Notifies observers by the events.
     * @param task the scan task
     * @param evt the event of the task.
     * @param data the event data.
     * @param progress the result count of an object result event.
     */
    private void dispatchEvent(ScanTask task, int evt, Object data, int progress) {
        // The flag is the static field in ScanModule, set through setEnabled.
        if (!isEnabled2()) {
            return;
        }

        Collection<ScanListener> allObserver = observers.getItems();
        switch (evt) {
        case 1:
            for (ScanListener observer : allObserver) {
                observer.onScanStarted(task);
            }
            break;

        case 2:
            for (ScanListener observer : allObserver) {
                observer.onScanStateChanged(task);
            }
            break;

        // Events 4 and 6 share a branch; if data is not a List, the listeners are skipped.
        case 4:
        case 6:
            for (ScanListener observer : allObserver) {
                if (data instanceof List)
                    observer.onThreatsFound(task, evt, (List<Threat>)data);
            }
            break;

        case 3:
            for (ScanListener observer : allObserver) {
                observer.onThreat(task, (Threat)data);
            }
            break;

        case 5:
            for (ScanListener observer : allObserver) {
                observer.onObjectResult(task, (ScanObj)data, progress);
            }
            break;

        case 7:
            for (ScanListener observer : allObserver) {
                if (data instanceof ScanObj) {
                    observer.onObjectScanned(task, (ScanObj)data);
                }
            }
            break;
        }
    }

    /**
     * Launches the scan request in a new session.
     * @param session the session launching the request.
     */
    private void launchScan(ScanSession session) {
        // A new DeviceScan per session; targets collects each container's content type and is
        // passed to start.
        DeviceScan scan = new DeviceScan(appContext);

        List<String> targets = new LinkedList<String>();
        for (ObjectScanner scanner : session.request.scanners) {
            scan.addScanner(scanner);
        }

        for (ObjectEnumerator container : session.request.contents) {
            scan.addContainer(container);

            targets.add(container.getContentType());
        }

        // adds the scan targets
        for (ScanPolicy od : session.request.targets) {
            scan.addTarget(od);
        }
        
        // Attaching before start ensures the session receives the first callbacks.
        session.attachScan(scan);
        scan.start(targets);
    }

    /**
     * Removes the specified session from active session list.
     * @param session the finished scan session.
     */
    private void removeActive(ScanSession session) {
        synchronized (queueLock) {
            activeScans.remove(session);
        }
    }

    /**
     * Starts next pending scan request if there is.
     */
    private void startNextPending() {
        ScanSession scanSession = null;

        synchronized (queueLock) {
            // At most one session moves per call, even if several slots are free.
            if (activeScans.size() < maxConcurrent && !queuedScans.isEmpty()) {
                // get the next request for scanning now
                scanSession = queuedScans.remove(0);
                activeScans.add(scanSession);
            }
        }

        if (null != scanSession) {
            launchScan(scanSession);
        }
    }

    //**********************************************************************//
    // implements ScanMgr
    //**********************************************************************//
    @Override
    public ScanTask startScan(ScanRequest request, ScanListener listener) {
        ScanSession scanSession = null;
        
        if (!isEnabled2()) {
            return null;
        }
        
        // checks if the request has been issued
        synchronized (queueLock) {
            // Once active plus queued reaches the cap, no session is created: the listener joins
            // the running session, or the head of the queue, and that session is returned while
            // request is ignored. Example: with maxConcurrent 1 and a scan running, a second call
            // returns the running session.
            if (activeScans.size() + queuedScans.size() >= maxConcurrent) {
                // returns active scan if there are requests
                if (!activeScans.isEmpty()) {
                    scanSession = activeScans.get(0);
                } else {
                    // or the first pending request
                    scanSession = queuedScans.get(0);
                }

                // Add the duplicated listener to this request
                scanSession.addObserver(listener);
            }
            else { 
                scanSession = new ScanSession(request, listener);
                queuedScans.add(scanSession);
            }
        }

        // attempt to launch requests
        startNextPending();	
        
        return scanSession;
    }

    @Override
    public Collection<ScanTask> getTasks(ScanFilter filter) {
        List<ScanTask> sessions;
        
        // When disabled, an empty list is returned instead of null.
        if (!isEnabled2()) {
            return Collections.emptyList();
        }
        
        synchronized (queueLock) {
            // Only active sessions are listed; queued ones never appear, and the filter gets true
            // to mark them as running.
            if (filter == null) {
                sessions = new ArrayList<ScanTask>(activeScans);
            } else {
                sessions = new LinkedList<ScanTask>();
                for (ScanTask task : activeScans) {
                    if (filter.accept(task, true)) {
                        sessions.add(task);
                    }
                }
            }
        }

        return sessions;
    }

    @Override
    public void addScanListener(ScanListener listener) {
        Log2.debug("DeviceScanMgrImpl", "registerDeviceScanMgrObserver.");
        // Manager-wide listeners are added even while disabled, but dispatchEvent skips them until
        // the module is enabled.
        if (listener != null) {
            observers.add(listener);
        }
    }

    @Override
    public void removeTasks(ScanFilter filter, boolean cancelRunning) {
        Log2.debug("DeviceScanMgrImpl", "cancelDeviceScan.");
        
        if (!isEnabled2()) {
            return;
        }

        // terminates all session if specified
        synchronized (queueLock) {
            // cancels the pending sessions.
            if (filter != null) {
                // removes the pending ones which are matched by the filter
                Iterator<ScanSession> iter = queuedScans.iterator();
                while (iter.hasNext()) {
                    ScanSession session = iter.next();
                    // Pending sessions are offered to the filter with false; matches are removed
                    // through the iterator, which keeps the loop valid, and then notified.
                    if (filter.accept(session, false)) {
                        iter.remove();
                        session.notifyCancelled();
                    }
                }
            } else {
                // removes all pending sessions if no criteria specified
                for (ScanSession session : queuedScans) {
                    session.notifyCancelled();
                }

                // Without a filter every pending session is cancelled and notified before the
                // queue is cleared.
                queuedScans.clear();
            }

            // terminates the running ones if the criteria is matched
            if (cancelRunning) {
                // Running sessions are only asked to cancel; they leave activeScans later in
                // onScanDone.
                for (ScanSession session : activeScans) {
                    if ((filter == null) || filter.accept(session, true)) {
                        session.cancelScan();
                    }
                }
            }
        }
    }

    @Override
    public boolean isEnabled() {
        synchronized (queueLock) {
            // True only when no session is active, whatever the enabled flag or the number of
            // queued sessions.
            return activeScans.isEmpty();
        }
    }

    @Override
    public ScanTask startBackgroundScan(ScanRequest req, ScanListener lsr) {
        // queued like a regular scan, without checking for a running one
        if (!isEnabled2()) {
            return null;
        }

        // Unlike startScan, this never joins an existing session or checks the cap on queued
        // sessions; it always queues a new one, which still waits for a free slot in
        // startNextPending.
        ScanSession session = new ScanSession(req, lsr);
        synchronized (queueLock) {
            queuedScans.add(session);
        }

        // attempt to launch requests
        startNextPending();
        return session;
    }

    @Override
    protected void onStop() {
        // Reached from setEnabled(false) after the static flag is already false, so
        // notifyCancelled reaches session listeners only and dispatchEvent skips manager-wide
        // ones.
        synchronized (queueLock) {
            // cancels all pending session
            for (ScanSession session : queuedScans) {
                session.notifyCancelled();
            }

            queuedScans.clear();

            // cancels all active session
            for (ScanSession session : activeScans) {
                session.cancelScan();
            }
        }
    }

    @Override
    public void removeScanListener(ScanListener listener) {
        Log2.debug("DeviceScanMgrImpl", "unregisterDeviceScanMgrObserver.");
        if (listener != null) {
            observers.remove(listener);

            // removes the observer from all active sessions.
            synchronized (queueLock) {
                // The listener is also dropped from every active and queued session, so it gets no
                // further per-session callbacks.
                for (ScanSession session : activeScans) {
                    session.removeObserver(listener);
                }

                for (ScanSession session : queuedScans) {
                    session.removeObserver(listener);
                }
            }
        }
    }
}
