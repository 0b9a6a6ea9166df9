/*
 * Keeps a process-wide set of StatusMonitor instances keyed by bit-flag ids and creates them by
 * reflection from the class names in the Monitor enum. Callers pass an OR of ids. addMonitor and
 * registerObserver create missing monitors; registerObserver and unregisterObserver attach or
 * detach a listener; removeMonitor stops and drops monitors; enable and disable start or stop
 * every held monitor. Every access to the SparseArray is synchronized on it, and release() stops,
 * clears and discards the singleton, so a later getInstance builds a new, empty one.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.android.diagnostics.Log2;

import java.lang.reflect.InvocationTargetException;

/**
 * The Class StatusMonitorManager.
 */
public class StatusMonitorManager {
    private SparseArray<StatusMonitor> monitors;
    private Context context;

    private static volatile StatusMonitorManager instance = null;

    private StatusMonitorManager(Context context) {
        monitors = new SparseArray<StatusMonitor>();
        // The application context is kept, and every monitor created here receives it.
        this.context = context.getApplicationContext();
    }

    public static StatusMonitorManager getInstance(Context context) {
        if (instance == null) {
            synchronized (StatusMonitorManager.class) {
                if (instance == null) {
                    instance = new StatusMonitorManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * disable runs before reset; reset alone would drop monitors without stopping them.
     */
    public static void release() {
        if (instance != null) {
            synchronized (StatusMonitorManager.class) {
                if (instance != null) {
                    instance.disable();
                    instance.reset();
                    instance = null;
                }
            }
        }
    }

    /**
     * Each id is a distinct bit, so a mask can select several; for example 0x5 selects
     * MemoryStatusMonitor (0x1) and APStatusMonitor (0x4).
     */
    enum Monitor {
        APStatusMonitor(0x4, "com.zenrivio.assistant.monitor.NotableAppStatusMonitor"),
        ThreatStatusMonitor(0x2, "com.zenrivio.assistant.monitor.ThreatStatusMonitor"),
        MemoryStatusMonitor(0x1, "com.zenrivio.assistant.monitor.MemoryStatusMonitor"),
        BOStatusMonitor(0x8, "com.zenrivio.assistant.monitor.BOStatusMonitor");

        private Class<? extends StatusMonitor> mClass;
        private int mId;

        @SuppressWarnings("unchecked")
        Monitor(int id, String className) {
            mId = id;
            // If the class cannot be loaded, mClass stays null and createMonitor later throws;
            // addMonitor and registerObserver catch that and treat it as no monitor.
            try {
                mClass = (Class<? extends StatusMonitor>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                Log2.debug("StatusMonitorManager", "may be is proguarded!" + className);
            }
        }

        private StatusMonitor createMonitor(Context context) throws IllegalAccessException,
                InstantiationException, NoSuchMethodException, InvocationTargetException {
            // Requires a public (Context, int) constructor; each monitor receives its own id.
            return mClass.getConstructor(Context.class, int.class).newInstance(context, mId);
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Creates and stores a monitor for each selected id that has none, keeping existing ones;
     * creation failures are logged and skipped. Nothing is started here, because starting is done
     * by enable().
     */
    public void addMonitor(int monitorIds) {
        synchronized (monitors) {
            StatusMonitor monitor;
            for (Monitor m : Monitor.values()) {
                final int mid = m.getId();
                if ((monitorIds & mid) != 0) {
                    monitor = monitors.get(mid, null);
                    if (monitor == null) {
                        try {
                            monitor = m.createMonitor(context);
                        } catch (Exception e) {
                            monitor = null;
                            if (Log2.isLoggable("StatusMonitorManager", Log.DEBUG)) {
                                Log2.error("StatusMonitorManager", " " + e);
                            }
                        }

                        if (monitor != null) {
                            monitors.put(mid, monitor);
                        }
                    }
                }
            }
        }

        if (Log2.isLoggable("StatusMonitorManager", Log.DEBUG)) {
            Log2.debug("StatusMonitorManager", "addMonitor, monitors count :" + monitors.size());
        }
    }

    /**
     * A null listener returns false. For each selected id the listener goes on the existing
     * monitor or on a newly created one; the result is true only if a monitor was created here, so
     * adding to monitors that already exist returns false.
     */
    public boolean registerObserver(int monitorIds, StatusMonitor.StatusListener l) {
        StatusMonitor monitor;
        boolean ret = false;

        if (Log2.isLoggable("StatusMonitorManager", Log.DEBUG)) {
            Log2.debug("StatusMonitorManager", "registerStatusObserver id :" + monitorIds);
        }

        if (l == null) {
            Log2.error("StatusMonitorManager", "registerStatusObserver, invalid param");
            return false;
        }

        synchronized (monitors) {
            for (Monitor m : Monitor.values()) {
                final int mid = m.getId();
                if ((monitorIds & mid) != 0) {
                    monitor = monitors.get(mid, null);
                    if (monitor != null) {
                        monitor.addListener(l);
                    } else {
                        try {
                            monitor = m.createMonitor(context);
                        } catch (Exception e) {
                            monitor = null;
                            if (Log2.isLoggable("StatusMonitorManager", Log.DEBUG)) {
                                Log2.error("StatusMonitorManager", " " + e);
                            }
                        }
                        if (monitor != null) {
                            monitor.addListener(l);
                            monitors.put(mid, monitor);
                            ret = true;
                        }
                    }
                }
            }

            if (Log2.isLoggable("StatusMonitorManager", Log.DEBUG)) {
                Log2.debug("StatusMonitorManager", "registerStatusObserver, monitors count :"
                        + monitors.size());
            }
        }
        return ret;
    }

    /**
     * Drops every monitor without stopping it.
     */
    public void reset() {
        synchronized (monitors) {
            monitors.clear();
            if (Log2.isLoggable("StatusMonitorManager", Log.DEBUG)) {
                Log2.debug("StatusMonitorManager", "reset, monitors count :" + monitors.size());
            }
        }
    }

    /**
     * Each selected monitor is stopped before it is deleted; absent ids are skipped.
     */
    public void removeMonitor(int monitorIds) {
        StatusMonitor monitor;

        synchronized (monitors) {
            for (Monitor m : Monitor.values()) {
                final int mid = m.getId();
                if ((monitorIds & mid) != 0) {
                    monitor = monitors.get(mid, null);
                    if (monitor != null) {
                        monitor.stop();
                        monitors.delete(mid);
                    }

                }
            }
        }
        if (Log2.isLoggable("StatusMonitorManager", Log.DEBUG)) {
            Log2.debug("StatusMonitorManager", "removeMonitor, monitors count :" + monitors.size());
        }

    }

    /**
     * Returns true if at least one selected monitor existed and had removeListener called on it.
     */
    public boolean unregisterObserver(int monitorIds, StatusMonitor.StatusListener l) {
        StatusMonitor monitor;
        boolean ret = false;

        if (Log2.isLoggable("StatusMonitorManager", Log.DEBUG)) {
            Log2.debug("StatusMonitorManager", "unRegisterStatusObserver id :" + monitorIds);
        }

        if (l == null) {
            Log2.error("StatusMonitorManager", "unRegisterStatusObserver, invalid param");
            return false;
        }

        synchronized (monitors) {
            for (Monitor m : Monitor.values()) {
                final int mid = m.getId();
                if ((monitorIds & mid) != 0) {
                    monitor = monitors.get(mid, null);
                    if (monitor != null) {
                        monitor.removeListener(l);
                        ret = true;
                    }
                }
            }

            if (Log2.isLoggable("StatusMonitorManager", Log.DEBUG)) {
                Log2.debug("StatusMonitorManager",
                        "unRegisterStatusObservermonitors, count :" + monitors.size());
            }
        }
        return ret;
    }

    /*
     * get the status of monitor (MemoryStatusmonitor, APStatusMonitor, ...)
     * 
     * @param id The id of monitor
     * 
     * @return Status get status
     */
    public StatusManager.Status getMonitorStatus(int id) {
        StatusMonitor monitor;
        StatusManager.Status monitorStatus = null;
        synchronized (monitors) {
            for (Monitor m : Monitor.values()) {
                final int mid = m.getId();
                // id must equal a single flag; a combined mask such as 0x3 matches no entry and
                // yields null, as does an id with no monitor.
                if (id == mid) {
                    monitor = monitors.get(mid, null);
                    if ((monitor != null)) {
                        monitorStatus = monitor.getStatus();
                        break;
                    }
                }
            }
        }
        return monitorStatus;
    }

    public void enable() {
        synchronized (monitors) {
            // The size is read once under the lock, so the array cannot change during the index
            // walk with keyAt.
            final int monitorsSize = monitors.size();
            for (int i = 0; i < monitorsSize; i++) {
                int mkey = monitors.keyAt(i);
                StatusMonitor m = monitors.get(mkey, null);
                if (m != null) {
                    m.start();
                }
            }
        }
        if (Log2.isLoggable("StatusMonitorManager", Log.DEBUG)) {
            Log2.debug("StatusMonitorManager", "enable, monitors count :" + monitors.size());
        }
    }

    /**
     * Stopped monitors stay in the array, so a later enable() can start them again.
     */
    public void disable() {
        synchronized (monitors) {
            final int monitorsSize = monitors.size();
            for (int i = 0; i < monitorsSize; i++) {
                int mkey = monitors.keyAt(i);
                StatusMonitor m = monitors.get(mkey, null);
                if (m != null) {
                    m.stop();
                }
            }
        }
        if (Log2.isLoggable("StatusMonitorManager", Log.DEBUG)) {
            Log2.debug("StatusMonitorManager", "disable, monitors count :" + monitors.size());
        }
    }
}
