package com.zenrivio.cloudscan.mc20;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered parties about every cloud answer and every removed app.
 */
public class ScanCallbackManager {

    public interface Callback {
        void onScanResults(List<ScanResult2> scanResults);

        void onPackagesRemoved(List<String> removedInfo);
    }

    private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();

    /**
     * @param type the kind of results wanted (2 = privacy); every kind is delivered.
     */
    public void registerCallback(int type, Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    void dispatchResults(List<ScanResult2> results) {
        if (!results.isEmpty()) {
            for (Callback c : callbacks) {
                c.onScanResults(results);
            }
        }
    }

    void dispatchRemoved(List<String> packages) {
        for (Callback c : callbacks) {
            c.onPackagesRemoved(packages);
        }
    }
}
