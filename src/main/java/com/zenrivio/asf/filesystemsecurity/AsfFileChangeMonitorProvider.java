/*
 * Watches filesystem paths through the ASF SDK and forwards its change events to registered
 * observers. addObserver fetches the SDK security manager and its filesystem interface on demand,
 * adds one SDK watch per distinct path, and stores the observer under that path. When the first
 * path is added, it installs this object as the SDK event listener. onSecurityEvent receives SDK
 * callbacks and sends modify, delete and close-write events to each observer whose registered path
 * is a string prefix of the event path. stop clears both maps and releases the managers, and a
 * service-terminated event runs the same teardown.
 */
package com.zenrivio.asf.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.asf.AccessDeniedException;
import com.intel.asf.FilesystemException;
import com.intel.asf.FilesystemSecurityEvent;
import com.intel.asf.FilesystemSecurityManager;
import com.intel.asf.InterfaceVersion;
import com.intel.asf.OnSecurityEventListener;
import com.intel.asf.SecurityEvent;
import com.intel.asf.SecurityEventResponse;
import com.intel.asf.SecurityManager;
import com.intel.asf.UnavailableInterfaceException;
import com.intel.asf.UnsupportedInterfaceException;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.asf.storage.AsfConfig;
import com.zenrivio.capability.filesystemsecurity.FileChangeMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Intel ASF file system change monitor
 */
public class AsfFileChangeMonitorProvider implements OnSecurityEventListener, FileChangeMonitor {

    private Context context = null;
    private SecurityManager mSecurityManager = null;
    private FilesystemSecurityManager mFilesystemManager = null;

    /**
     * Static, so the numbering continues across all instances; it is read and bumped only when
     * debug logging is on.
     */
    private static int eventCount = 0;
    /**
     * Version 1.0 is requested when the filesystem interface is fetched from the security manager.
     */
    private static InterfaceVersion interfaceVersion = new InterfaceVersion(1, 0);
    private static final String TAG = "AsfFileChangeMonitorProvider";

    /**
     * Guards observersByPath; stop also clears watchIds under it, while addObserver touches
     * watchIds under the instance monitor instead.
     */
    private Object lock = new Object();
    /**
     * Keyed by the exact path string given to addObserver; a list holds a given observer at most
     * once.
     */
    private HashMap<String, ArrayList<FileChangeObserver>> observersByPath = new HashMap<String, ArrayList<FileChangeObserver>>();
    /**
     * One SDK watch id per path, so a path already present is not passed to addWatch again.
     */
    private HashMap<String, Integer> watchIds = new HashMap<String, Integer>();

    public AsfFileChangeMonitorProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public AsfFileChangeMonitorProvider(Context context, AttributeSet attrs) {
        this(context);
    }

    @Override
    public boolean isEnabled() {
        // Both settings default to true when unset; ensureInitialized is evaluated last, so the
        // SDK managers are only fetched when both switches are on, and this check may acquire them
        // as a side effect.
        return AsfConfig.getInstance(this.context).isAsfEnabled()
                && AsfConfig.getInstance(this.context).isAsfOasEnabled()
                && this.ensureInitialized();
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void stop() {
        synchronized (this.lock) {
            // With the maps emptied, a later addObserver sees zero paths, so it adds the watch
            // again and reinstalls the listener.
            this.observersByPath.clear();
            this.watchIds.clear();
        }
        this.releaseManagers();
    }

    @Override
    public SecurityEventResponse onSecurityEvent(SecurityEvent event) {
        FilesystemSecurityEvent fse = null;
        String filePath = null;

        // A terminated service ends all monitoring and answers NONE; the next addObserver then
        // starts again from fresh managers.
        if (((FilesystemSecurityEvent) event).getType() == FilesystemSecurityEvent.Type.SERVICE_TERMINATED) {
            stop();
            return SecurityEventResponse.NONE;
        }

        try {
            fse = (FilesystemSecurityEvent) event;
            filePath = fse.getDirectoryEntry().getPath();
        } catch (Exception e) {
            Log2.debug(TAG, "onSecurityEvent exception", e);
            // If the event has no readable path, the operation is allowed and no observer is told.
            return SecurityEventResponse.ALLOW;
        }

        // Events missing a type or path are allowed but not dispatched.
        if (fse.getType() != null && filePath != null) {

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, eventCount++ + " eventType: " + fse.getType() + ". path: " + filePath);
            }

            dispatchEvent(fse.getType(), filePath);
        }
        // File operations are not blocked; every path through this method except service
        // termination answers ALLOW.
        return SecurityEventResponse.ALLOW;
    }

    @Override
    public synchronized void addObserver(String filePath, FileChangeObserver observer) {
        // do nothing if input parameters have any null
        if (filePath == null || observer == null) {
            return;
        }

        if (!this.ensureInitialized()) {
            Log2.error(TAG, "Fail to startUp when addWatch.");
            return;
        }

        // Counts paths, not observers, before this one is added; e.g. adding "/sdcard" and then
        // "/sdcard/Download" installs the listener only on the first call.
        boolean isFirstObserver = (this.getObserverCount() == 0);

        // add watch of the path to ASF SDK
        try {
            if (!this.watchIds.containsKey(filePath)) {
                int watchId = this.mFilesystemManager.addWatch(filePath);
                // If addWatch throws, the method returns before the observer is stored, so that
                // path gets no observer.
                this.watchIds.put(filePath, watchId);
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "watch path: " + filePath);
                }
            }
        } catch (FilesystemException e) {
            Log2.error(TAG, "Exception", e);
            return;
        }

        // add observer to observer list
        synchronized (this.lock) {
            ArrayList<FileChangeObserver> observerList = this.observersByPath.get(filePath);
            if (observerList == null) {
                observerList = new ArrayList<FileChangeObserver>();
                observerList.add(observer);
                this.observersByPath.put(filePath, observerList);
            } else if (!observerList.contains(observer)) {
                observerList.add(observer);
            }
        }

        // Installed after the map is filled, so the first event delivered already finds its
        // observer.
        if (isFirstObserver) {
            this.registerFileEventListener();
        }
    }

    // dispatch SDK event to observers
    private void dispatchEvent(FilesystemSecurityEvent.Type type, String path) {

        // A copied list, so the callbacks below run without holding the lock.
        ArrayList<FileChangeObserver> matchedObservers = this.getMatchedObservers(path);

        if (matchedObservers == null || matchedObservers.size() <= 0) {
            return;
        }

        // Event types other than these three match no case and reach no observer.
        switch (type) {
        case MODIFY:
            for (FileChangeObserver o : matchedObservers) {
                o.onModify(path);
            }
            break;
        case DELETE:
            for (FileChangeObserver o : matchedObservers) {
                o.onDelete(path);
            }
            break;
        case CLOSE_WRITE:
            for (FileChangeObserver o : matchedObservers) {
                o.onCloseWrite(path);
            }
            break;
        }

        return;
    }

    // find matched observers according to path
    private ArrayList<FileChangeObserver> getMatchedObservers(String path) {

        if (path == null || path.length() <= 0) {
            return null;
        }

        ArrayList<FileChangeObserver> resultList = new ArrayList<FileChangeObserver>();

        synchronized (this.lock) {
            if (this.observersByPath.size() > 0) {
                Set<String> observedPaths = this.observersByPath.keySet();
                for (String observedPath : observedPaths) {
                    if (path.startsWith(observedPath)) {
                        resultList.addAll(observersByPath.get(observedPath));
                    }
                }
            }
        }

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "getMatchedObservers size: " + resultList.size());
        }

        return resultList;
    }

    // initialise both the security manager and the filesystem security manager
    private synchronized boolean ensureInitialized() {
        if (this.mSecurityManager == null) {
            this.initSecurityManager();
        }

        if (this.mFilesystemManager == null) {
            this.initFileManager();
        }

        return this.mFilesystemManager != null;
    }

    // release all SDK managers
    private synchronized boolean releaseManagers() {
        if (this.mFilesystemManager != null) {
            this.deinitFileManager();
        }
        if (this.mSecurityManager != null) {
            this.deinitSecurityManager();
        }

        return (this.mFilesystemManager == null && this.mSecurityManager == null);
    }

    private void initSecurityManager() {
        Log2.debug(TAG, "initSecurityManager.");
        try {
            if (null == mSecurityManager) {
                this.mSecurityManager = SecurityManager.getInstance();
            }
        } catch (Exception e) {
            Log2.error(TAG, "mSecurityManager is null", e);
        }
    }

    private void deinitSecurityManager() {
        Log2.debug(TAG, "deinitSecurityManager.");

        if (this.mSecurityManager != null) {
            // Dropping the reference is the only release done here.
            this.mSecurityManager = null;
        }
    }

    private void initFileManager() {
        Log2.debug(TAG, "initFileManager.");
        try {
            if (this.mSecurityManager != null) {
                // Any of the three caught SDK exceptions leaves the field null, which
                // ensureInitialized reports as failure.
                this.mFilesystemManager = (FilesystemSecurityManager) this.mSecurityManager.getInterface(
                        "com.intel.asf.FilesystemSecurityManager", interfaceVersion);
            }
        } catch (AccessDeniedException e) {
            Log2.error(TAG, "AccessDeniedException", e);
        } catch (UnavailableInterfaceException e) {
            Log2.error(TAG, "UnavailableInterfaceException", e);
        } catch (UnsupportedInterfaceException e) {
            Log2.error(TAG, "UnsupportedInterfaceException", e);
        }
    }

    private void deinitFileManager() {
        Log2.debug(TAG, "deinitFileManager.");
        try {
            if (this.mFilesystemManager != null) {
                // If clearWatches throws, the next two lines are skipped, so the listener stays
                // registered and the field stays set.
                this.mFilesystemManager.clearWatches();
                this.mFilesystemManager.setOnSecurityEventListener(null);
                this.mFilesystemManager = null;
            }
        } catch (FilesystemException e) {
            Log2.error(TAG, "deinitFileManager", e);
        }
    }

    private void registerFileEventListener() {
        Log2.debug(TAG, "registerFileEventListener.");
        if (this.mFilesystemManager != null) {
            this.mFilesystemManager.setOnSecurityEventListener(this);
        }
    }

    /**
     * The number of distinct watched paths; addObserver uses zero to detect the first
     * registration.
     */
    private int getObserverCount() {
        int count = 0;
        synchronized (lock) {
            count = this.observersByPath.size();
        }
        return count;
    }
}
