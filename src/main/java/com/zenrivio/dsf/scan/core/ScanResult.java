package com.zenrivio.dsf.scan.core;

/**
 * The threats one scanner found in one object.
 */
public class ScanResult {
    private final ScanObj obj;
    private final Threat[] threats;
    private final ObjectScanner scanner;

    private ScanResult(ScanObj obj, Threat[] threats, ObjectScanner scanner) {
        this.obj = obj;
        this.threats = (threats == null) ? new Threat[0] : threats;
        this.scanner = scanner;
        for (Threat t : this.threats) {
            t.setScanObj(obj);
        }
    }

    public static ScanResult create(ScanObj obj, Threat[] threats, ObjectScanner scanner) {
        return new ScanResult(obj, threats, scanner);
    }

    public Threat[] getThreats() {
        return threats;
    }

    public boolean hasThreats() {
        return threats.length > 0;
    }

    public String getContentType() {
        return obj.getContentType();
    }

    public ScanObj getScanObj() {
        return obj;
    }

    public ScanObj getScanObject() {
        return obj;
    }

    public String getPath() {
        return obj.getPath();
    }

    public ObjectScanner getScanner() {
        return scanner;
    }
}
