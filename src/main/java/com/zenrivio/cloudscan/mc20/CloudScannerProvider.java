/*
 * Lazily creates one CloudScannerImpl under the class lock, built on the application context, and
 * returns that same instance on every later call. CloudScanManager relies on this type when it
 * casts the result to start and stop the scanner.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;

class CloudScannerProvider {

    private static CloudScanner scanner = null;

    final static synchronized CloudScanner getScanner(Context context) {
        if (scanner == null) {
            scanner = new CloudScannerImpl(context.getApplicationContext());
        }
        return scanner;
    }
}
