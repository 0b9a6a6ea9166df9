package com.zenrivio.dsf.scan.core;

/**
 * A scanner that looks at one object at a time.
 */
public abstract class ObjectScanner {

    public abstract String getName();

    /**
     * True when this scanner looks at objects of the content type.
     */
    public abstract boolean isSupported(String contentType);

    /**
     * Scans the object; a clean object gives a result with no threats, and null means the object
     * was not scanned.
     */
    public abstract ScanResult scan(ScanObj obj);

    /**
     * Called once before and after a scan with this scanner.
     */
    public void onStart() {
    }

    public void onFinish() {
    }
}
