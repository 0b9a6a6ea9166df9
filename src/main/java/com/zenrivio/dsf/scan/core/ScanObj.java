package com.zenrivio.dsf.scan.core;

import java.util.HashMap;
import java.util.Map;

/**
 * One object to scan: an app (id = package name, path = its APK), a file (id = path) or a message.
 * Scanners leave their findings as attributes, e.g. "McsObjectScanner.Detected.Obj".
 */
public class ScanObj {
    private final String contentType;
    private final String id;
    private final String path;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private volatile boolean skipped = false;

    public ScanObj(String contentType, String id, String path) {
        this.contentType = contentType;
        this.id = id;
        this.path = path;
    }

    public String getContentType() {
        return contentType;
    }

    public String getId() {
        return id;
    }

    /**
     * The package of an app object; null for other objects.
     */
    public String getPackageName() {
        return "app".equals(contentType) ? id : null;
    }

    public String getPath() {
        return path;
    }

    /**
     * The name shown for the object: an app's label, a file's name.
     */
    public String getName() {
        int i = (path == null) ? -1 : path.lastIndexOf('/');
        return (i < 0) ? id : path.substring(i + 1);
    }

    public String getUri() {
        return Threat.buildKey(contentType, id);
    }

    /**
     * The bytes the engine scans when the object has no file, e.g. a message body; null otherwise.
     */
    public byte[] getData() {
        return null;
    }

    public synchronized Object getAttribute(String name) {
        return attributes.get(name);
    }

    public synchronized void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public synchronized Object removeAttribute(String name) {
        return attributes.remove(name);
    }

    public Object getProperty(String name) {
        return getAttribute(name);
    }

    public void setProperty(String name, Object value) {
        setAttribute(name, value);
    }

    public Object removeProperty(String name) {
        return removeAttribute(name);
    }

    /**
     * Deletes the object (a file, a message) or asks the system to remove it (an app).
     *
     * @param data the activity that asks, when there is one.
     * @return true when it was deleted or its removal was started.
     */
    public boolean delete(Object data) {
        return false;
    }

    /**
     * Tells the remaining scanners to leave this object.
     */
    public void skipScan() {
        skipped = true;
    }

    public boolean isSkipped() {
        return skipped;
    }

    @Override
    public String toString() {
        return getUri();
    }
}
