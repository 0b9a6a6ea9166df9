/*
 * Coordinates engine updates as a process-wide singleton and fans engine events out to registered
 * listeners. A public update request builds the atom array, marks an update as running and submits
 * a callback to the scan engine. On the engine's thread that callback records the engine version,
 * runs the update with the shared UpdateCB, and compares versions to flag a new binary. The
 * updating flag drops overlapping requests, and the cancelled flag, once set by polling listeners,
 * stays set until the next update starts.
 */
package com.zenrivio.mcs.engine;

import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.MCSVersion;
import com.zenrivio.engine.UpdateProfile;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs updates of the MCS engine and reports them to the registered listeners.
 */
public final class EngineUpdateManager {
    private static final String TAG = "McsEngineUpdate";

    /**
     * Replaced by each update request and read later on the engine thread by onEngine and getName,
     * so it is only swapped while no update is running.
     */
    private ConfigAtom atoms[];

    /**
     * Set in startUpdate and cleared in notifyFinished; any request that arrives while it is true
     * is silently dropped.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    private final ItemStore<UpdateListener> listeners = new ListItemStore<UpdateListener>();

    private int progress = 0;
    private int maxProgress = 0;

    static private EngineUpdateManager instance = null;

    public interface UpdateListener {
        public void onStart();
        public void onProgress(int n, int m, int stage);
        public void onProfile(UpdateProfile profile);
        public void onFinished(boolean success, boolean cancelled, boolean newBinary);
        public boolean wantsCancel();
    }

    /**
     * A non-static inner class so it can reach the listener store; null profiles are ignored
     * rather than forwarded.
     */
    public class UpdateProfileReporter implements MCSEngineBase.UpdateProfileCB {
        @Override
        public void reportUpdateProfile(UpdateProfile profile) {
            Iterator<UpdateListener> itr;
            UpdateListener listener;

            if (profile != null) {
                itr = listeners.getItems().iterator();

                while (itr.hasNext()) {
                    listener = itr.next();
                    listener.onProfile(profile);
                }
            }
        }
    }

    /**
     * Translates engine callbacks into listener notifications: reportCancel returns -1 to stop and
     * 0 to continue, and reportStatus always returns 0.
     */
    private final MCSEngineBase.UpdateCB callback = new MCSEngineBase.UpdateCB() {
        @Override
        public int reportCancel() {
            return shouldCancel();
        }

        @Override
        public int reportStatus(int n, int len, int stage) {
            notifyProgress(n, len, stage);
            return 0;
        }
    };

    private final McsScanEngine engine = McsScanEngine.getInstance();

    private EngineUpdateManager() {
    }

    private void notifyProgress(int n, int len, int stage) {
        Iterator<UpdateListener> itr;
        UpdateListener listener;

        this.progress = n;
        this.maxProgress = len;

        itr = listeners.getItems().iterator();

        while (itr.hasNext()) {
            listener = itr.next();
            listener.onProgress(n, len, stage);
        }
    }

    /**
     * Reads the cancelled state before clearing updating, and clears updating before notifying, so
     * a listener can start a new update from within onFinished.
     */
    private void notifyFinished(boolean success, boolean newBinary) {
        boolean cancel = cancelled.get();
        Iterator<UpdateListener> itr;
        UpdateListener listener;

        this.progress = 0;
        this.maxProgress = 0;
        updating.set(false);

        itr = listeners.getItems().iterator();

        while (itr.hasNext()) {
            listener = itr.next();
            listener.onFinished(success, cancel, newBinary);
        }
    }

    public static synchronized EngineUpdateManager getInstance() {
        if (instance == null) {
            instance = new EngineUpdateManager();
        }

        return instance;
    }

    /**
     * Clears cancelled so a cancellation from the previous run does not abort this one.
     */
    private void startUpdate() {
        updating.set(true);
        cancelled.set(false);

        McsScanEngine.UpdateCallback runnable = new McsScanEngine.UpdateCallback() {
            boolean engineUpdated = false;
            String previousVersion = null;

            private String getVersionString(McsEngineWrapper engine) {
                MCSVersion mcsVersion;
                String newVersion = null;
                try {
                    mcsVersion = engine.getVersion();
                    newVersion = new StringBuilder(mcsVersion.getMCSVer()).append(".")
                            .append(mcsVersion.getXLMVer()).append(".")
                            .append(mcsVersion.getSDBVer()).toString();
                } catch (Exception e) {
                    Log2.error(TAG, e.getMessage(), e);
                }
                return newVersion;

            }

            @Override
            public void onStart() {
                // The version is captured before the update so onEngine can detect a change.
                previousVersion = getEngineVersion();
                notifyStart();
            }

            @Override
            public void onEngine(McsEngineWrapper engine) throws EngineException {
                engine.update(atoms, callback);
                String newVersion = getVersionString(engine);

                // TextUtils.equals tolerates nulls; for example "1.2.3" before and "1.2.4" after
                // marks a new binary, while both null (version unreadable) does not.
                if(!TextUtils.equals(previousVersion, newVersion)){
                    engineUpdated = true;
                }
            }

            @Override
            public void onFinished(boolean succeeded) {
                Log2.debug(TAG, "onFinished succeeded is " + succeeded);
                notifyFinished(succeeded, engineUpdated);
            }

            @Override
            public boolean wantsCancel() {
                Log2.debug(TAG, "engineUpdated " + engineUpdated);
                // Returns true once onEngine has seen a version change, and false before that.
                return engineUpdated;
            }

            @Override
            public String getName() {
                // After an MCS-only URL request slot 0 is null, so the name reads "Update from
                // null".
                return "Update from " + (atoms[0] != null ? atoms[0].getValue() : null);
            }

        };

        engine.submit(runnable);
        Log2.info(TAG, "update request submitted");
    }

    private void notifyStart() {
        Iterator<UpdateListener> itr;
        UpdateListener listener;

        itr = listeners.getItems().iterator();

        while (itr.hasNext()) {
            listener = itr.next();
            listener.onStart();
        }

    }

    /**
     * A cancellation already recorded short-circuits to -1. Otherwise listeners are polled in
     * order, and the first that wants to cancel makes the flag stick without the rest being asked.
     */
    private int shouldCancel() {
        Iterator<UpdateListener> itr;
        UpdateListener listener;

        if (cancelled.get()) {
            return -1;
        }

        itr = listeners.getItems().iterator();

        while (itr.hasNext()) {
            listener = itr.next();

            if (listener.wantsCancel()) {
                cancelled.set(true);
                return -1;
            }
        }

        return 0;
    }

    public String getEngineVersion() {
        return engine.getVersion();
    }

    public void addListener(UpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Synchronized together with the updating check, so two concurrent requests cannot both start;
     * the second is dropped.
     */
    public synchronized void updateFromFile(String path) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "updateFromFile path is " + path);
        }

        if (updating.get()) {
            return;
        }

        atoms = new ConfigAtom[1];

        atoms[0] = new ConfigAtom(9, path);

        startUpdate();
    }

    public synchronized void updateFromURL(String sdbUrl, String mcsUrl) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, String.format("updateFromURL sdbUrl %s mcsUrl %s", sdbUrl, mcsUrl));
        }

        if (updating.get()) {
            return;
        }

        // One slot is reserved for each URL plus one for the profile reporter.
        if (mcsUrl == null) {
            // subscribe profile
            atoms = new ConfigAtom[2];
        } else {
            // subscribe profile
            atoms = new ConfigAtom[3];
        }

        // With both URLs given, the reporter placed at slot 1 here is overwritten below, giving
        // [SDB url, MCS url, reporter]; with only an SDB URL the result is [SDB url, reporter].
        if (sdbUrl != null) {
            atoms[0] = new ConfigAtom(18, sdbUrl);
            atoms[1] = new ConfigAtom(41, new UpdateProfileReporter());
        }

        // binary url & profile subscriber
        if (mcsUrl != null) {
            // With only an MCS URL the result is [null, MCS url, reporter].
            atoms[1] = new ConfigAtom(19, mcsUrl);
            atoms[2] = new ConfigAtom(41, new UpdateProfileReporter());
        }

        startUpdate();
    }

    public void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }
}
