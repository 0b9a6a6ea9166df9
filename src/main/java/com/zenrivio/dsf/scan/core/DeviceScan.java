package com.zenrivio.dsf.scan.core;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One scan run on its own thread: every object of every container (or of the single target) goes
 * through the scanners that support its content type, and the first policy of that content type
 * chooses between their results.
 */
public class DeviceScan {
    private static final String TAG = "DeviceScan";

    public enum DoneState {
        FINISHED, CANCELED, FAILED
    }

    /**
     * The device scan manager's view of the scan.
     */
    public interface ScanObserver {
        void onScanStarted();

        void onScanDone(DoneState state, List<Threat> threats);

        void onObjectResult(ScanObj obj, int resultCnt);

        void onThreatDetected(Threat threat);

        void onObjectScanned(ObjectScanner scanner, ScanObj obj);
    }

    /**
     * The real-time scan manager's view of the scan.
     */
    public interface ScanListener {
        void onStarted();

        void onClean(ScanObj obj, int nToken);

        void onDetected(ScanResult result);

        void onFinished(DoneState status, List<ScanResult> result);

        void onScanned(ObjectScanner plugin, ScanObj obj);
    }

    private final Context context;
    private final List<ObjectScanner> scanners = new ArrayList<ObjectScanner>();
    private final List<ObjectEnumerator> containers = new ArrayList<ObjectEnumerator>();
    private final List<ScanPolicy> policies = new ArrayList<ScanPolicy>();
    private final List<ScanObserver> observers = new CopyOnWriteArrayList<ScanObserver>();
    private volatile ScanListener listener = null;
    private final ScanState state = new ScanState();
    private volatile boolean cancelled = false;
    private boolean deviceScan = true;

    public DeviceScan(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addScanner(ObjectScanner scanner) {
        if (scanner != null) {
            scanners.add(scanner);
        }
    }

    public void addPlugin(ObjectScanner scanner) {
        addScanner(scanner);
    }

    public void addContainer(ObjectEnumerator container) {
        if (container != null) {
            containers.add(container);
        }
    }

    /**
     * Makes this a real-time scan of the one target.
     */
    public void setTarget(ScanTarget target) {
        deviceScan = false;
        containers.clear();
        addContainer(target);
    }

    public void addTarget(ScanPolicy policy) {
        if (policy != null) {
            policies.add(policy);
        }
    }

    public void addRule(ScanPolicy policy) {
        addTarget(policy);
    }

    public void addObserver(ScanObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ScanObserver observer) {
        observers.remove(observer);
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void prepare() {
        state.preparing = true;
    }

    public ScanState getState() {
        return state;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Starts the scan on its own thread.
     *
     * @param targets the content types or paths the scan covers, for the record.
     */
    public void start(final List<String> targets) {
        state.preparing = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runScan();
            }
        }, "DeviceScan " + targets);
        thread.start();
    }

    private ScanPolicy policyFor(String contentType) {
        for (ScanPolicy p : policies) {
            if (contentType.equals(p.getContentType())) {
                return p;
            }
        }
        return null;
    }

    private void runScan() {
        final List<Threat> threats = new LinkedList<Threat>();
        final List<ScanResult> results = new LinkedList<ScanResult>();
        for (ScanObserver o : observers) {
            o.onScanStarted();
        }
        ScanListener l = listener;
        if (l != null) {
            l.onStarted();
        }
        for (ObjectScanner s : scanners) {
            s.onStart();
        }
        state.preparing = false;
        DoneState done = DoneState.FINISHED;
        try {
            for (ObjectEnumerator container : containers) {
                boolean whole = container.enumerate(new ObjectEnumerator.Visitor() {
                    @Override
                    public boolean visit(ScanObj obj) {
                        if (cancelled) {
                            return false;
                        }
                        ScanResult r = scanObject(obj);
                        if (r != null && r.hasThreats()) {
                            results.add(r);
                            Collections.addAll(threats, r.getThreats());
                        }
                        return !cancelled;
                    }
                });
                if (!whole || cancelled) {
                    done = DoneState.CANCELED;
                    break;
                }
            }
        } catch (RuntimeException e) {
            Log2.error(TAG, "scan failed", e);
            done = DoneState.FAILED;
        }
        for (ObjectScanner s : scanners) {
            s.onFinish();
        }
        state.finish(done, deviceScan);
        for (ScanObserver o : observers) {
            o.onScanDone(done, threats);
        }
        l = listener;
        if (l != null) {
            l.onFinished(done, results);
        }
    }

    private ScanResult scanObject(ScanObj obj) {
        ScanPolicy policy = policyFor(obj.getContentType());
        ScanResult best = null;
        for (ObjectScanner scanner : scannersFor(obj)) {
            if (obj.isSkipped()) {
                break;
            }
            ScanResult r = scanner.scan(obj);
            for (ScanObserver o : observers) {
                o.onObjectScanned(scanner, obj);
            }
            ScanListener l = listener;
            if (l != null) {
                l.onScanned(scanner, obj);
            }
            if (r == null) {
                continue;
            }
            if (policy != null) {
                best = policy.select(best, r);
            } else if (best == null || (!best.hasThreats() && r.hasThreats())) {
                best = r;
            }
        }
        int n = (best == null) ? 0 : best.getThreats().length;
        state.objectScanned(n);
        if (n > 0) {
            for (Threat t : best.getThreats()) {
                for (ScanObserver o : observers) {
                    o.onThreatDetected(t);
                }
            }
        }
        for (ScanObserver o : observers) {
            o.onObjectResult(obj, n);
        }
        ScanListener l = listener;
        if (l != null) {
            if (n > 0) {
                l.onDetected(best);
            } else {
                l.onClean(obj, 0);
            }
        }
        return best;
    }

    private List<ObjectScanner> scannersFor(ScanObj obj) {
        List<ObjectScanner> list = new ArrayList<ObjectScanner>();
        for (ObjectScanner s : scanners) {
            if (s.isSupported(obj.getContentType())) {
                list.add(s);
            }
        }
        return list;
    }
}
