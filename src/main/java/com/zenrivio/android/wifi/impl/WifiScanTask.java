package com.zenrivio.android.wifi.impl;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.WifiCredentialScorer;
import com.zenrivio.android.wifi.WifiResultCallback;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.impl.result.RiskCollector;
import com.zenrivio.android.wifi.impl.scanner.WifiScanner;
import com.zenrivio.android.wifi.result.WifiRisk;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs every scanner on each credential that scores above zero, waits until all of them have
 * finished and hands the risks they found to the callback, one result per credential.
 */
public class WifiScanTask implements Runnable {
    private final List<WifiScanner> scanners;
    private final Collection<Credentials> credentials;
    private final WifiCredentialScorer scorer;
    private final WifiResultCallback callback;

    public WifiScanTask(Context context, List<WifiScanner> scanners, Collection<Credentials> credentials,
                        WifiCredentialScorer scorer, WifiResultCallback callback) {
        this.scanners = scanners;
        this.credentials = credentials;
        this.scorer = scorer;
        this.callback = callback;
    }

    @Override
    public void run() {
        for (Credentials creds : credentials) {
            if (scorer.score(creds) <= 0) {
                continue;
            }
            final RiskCollector collector = new RiskCollector(creds);
            final CountDownLatch pending = new CountDownLatch(scanners.size());
            for (WifiScanner scanner : scanners) {
                scanner.setListener(new WifiScanner.ScanListener() {
                    @Override
                    public void onScanStarted(WifiScanner scanner, Credentials credentials) {
                    }

                    @Override
                    public void onScanFinished(WifiScanner scanner, Credentials credentials, WifiRisk risk) {
                        collector.addRisk(risk);
                        pending.countDown();
                    }
                });
                scanner.scan(creds);
            }
            try {
                pending.await();
            } catch (InterruptedException e) {
                Log2.debug("WifiScanTask", "interrupted", e);
                return;
            }
            if (callback != null) {
                callback.onResult(collector);
            }
        }
    }
}
