/*
 * Forwards scans to the ScanEngine singleton only between start and stop. The enabled flag and the
 * engine reference are set together under the object lock. Scan calls made while stopped throw,
 * and the overloads without a delay pass 1 second.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.List;

class CloudScannerImpl implements CloudScanner {

    private Context context = null;
    private ScanEngine engine = null;
    private boolean enabled = false;

    CloudScannerImpl(Context context) {
        
        this.context = context.getApplicationContext();
    }

    @Override
    public synchronized ScanCompleteListener scan(String pkgName, ScanObserver observer) throws Exception {
        
        // Default delay of 1 second.
        return scan(pkgName, observer, 1);
    }
    
    @Override
    public ScanCompleteListener scan(String pkgName, ScanObserver observer, int delaySeconds) throws Exception {

        ScanCompleteListener ret = null;
        // Throws if start has not run or stop has run since. Otherwise the engine's listener is
        // returned unchanged.
        if (!enabled) {
            throw new Exception("The cloud scan is disabled!");
        }

        if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log2.debug(LOG_TAG, "pkgName = " + pkgName);
        }
        ret = engine.scan(pkgName, observer, delaySeconds);

        return ret;
    }
    
    @Override
    public synchronized ScanCompleteListener scanPackages(List<String> pkgList, ScanFlags scanFlags, ScanObserver observer) throws Exception {
        
        return scanPackages(pkgList, scanFlags, observer, 1);
    }

    public ScanCompleteListener scanPackages(List<String> pkgList, ScanFlags scanFlags, ScanObserver observer, int delaySeconds) throws Exception {

        // Same rule as the single-package scan: disabled means an exception, and no call reaches
        // the engine.
        if (!enabled) {
            throw new Exception("The cloud scan is disabled!");
        }
        if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log2.debug(LOG_TAG, "pkgList.size() = " + pkgList.size());
        }

        ScanCompleteListener ret = engine.scanPackages(pkgList, scanFlags, observer, delaySeconds);
        return ret;
    }
    
    /**
     * Does nothing while already enabled, so the engine is fetched and started once per start and
     * stop cycle.
     */
    synchronized void start() {
        
        if (!enabled) {
            engine = ScanEngine.getInstance(context);
            engine.start();
            enabled = true;
        }
    }

    synchronized void stop() {

        if (enabled) {
            
            // The engine reference is released, so the next start fetches and starts it again.
            enabled = false;
            if (engine != null) {

                engine.stop();
                engine = null;
            }
        }
    }
    

    private static final String LOG_TAG = "CloudScannerImpl";
}
