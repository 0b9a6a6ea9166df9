package com.zenrivio.cleaner.memory;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The memory cleaner: reads the used-memory percent and the background processes, and kills the
 * background processes of other apps.
 */
public class ProcessKiller {
    public enum CleanMemState { Idle, Cleaning, CleanFinishPre }

    public static class CleanResult {
        public final int killedCount;
        public final long freedBytes;

        public CleanResult(int killedCount, long freedBytes) {
            this.killedCount = killedCount;
            this.freedBytes = freedBytes;
        }
    }

    /** The processes of one app. */
    public static class ProcessInfo {
        public final String packageName;
        public final List<RunningAppProcessInfo> processList = new ArrayList<RunningAppProcessInfo>();

        /** The app's label, or its package name when it has none. */
        public String appName;

        public ProcessInfo(String packageName) {
            this.packageName = packageName;
        }
    }

    public interface CleanListener {
        void onStateChanged(CleanMemState state, CleanResult result);
    }

    public interface UsedMemoryListener {
        void onUsedMemoryUpdated();
    }

    public interface ProcessListener {
        void onStatusChanged();
    }

    private static ProcessKiller instance;
    private final Context context;
    private final ActivityManager am;
    private final CopyOnWriteArrayList<CleanListener> cleanListeners = new CopyOnWriteArrayList<CleanListener>();
    private final CopyOnWriteArrayList<UsedMemoryListener> memoryListeners = new CopyOnWriteArrayList<UsedMemoryListener>();
    private final CopyOnWriteArrayList<ProcessListener> processListeners = new CopyOnWriteArrayList<ProcessListener>();
    private volatile CleanMemState state = CleanMemState.Idle;
    private volatile int usedPercent;
    private volatile int processCount;
    private volatile long availBytes;
    private volatile long freedBytes;

    private ProcessKiller(Context context) {
        this.context = context.getApplicationContext();
        am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        refresh();
    }

    public static synchronized ProcessKiller getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ProcessKiller(context);
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    /** Reads the memory and the process count again, and tells the listeners of a change. */
    public void refresh() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        availBytes = mi.availMem;
        int percent = mi.totalMem > 0 ? (int) ((mi.totalMem - mi.availMem) * 100 / mi.totalMem) : 0;
        int count = getRunningApps(RunningAppProcessInfo.IMPORTANCE_GONE).size();
        boolean memChanged = percent != usedPercent;
        boolean countChanged = count != processCount;
        usedPercent = percent;
        processCount = count;
        if (memChanged) {
            for (UsedMemoryListener l : memoryListeners) {
                l.onUsedMemoryUpdated();
            }
        }
        if (countChanged) {
            updateStatus();
        }
    }

    public void updateStatus() {
        for (ProcessListener l : processListeners) {
            l.onStatusChanged();
        }
    }

    public int getUsedPercent() {
        return usedPercent;
    }

    public int getMemoryPercent() {
        return usedPercent;
    }

    public int getMemoryUsagePercent() {
        return usedPercent;
    }

    /** The number of apps with processes in the background. */
    public int getProcessCount() {
        return processCount;
    }

    /** The memory freed by the last clean, in MB. */
    public int getFreedMemory() {
        return (int) (freedBytes / (1024 * 1024));
    }

    public CleanMemState getState() {
        return state;
    }

    /**
     * The other apps' background processes (less important than visible ones) whose importance
     * is below maxImportance, grouped by app.
     */
    public List<ProcessInfo> getRunningApps(int maxImportance) {
        Map<String, ProcessInfo> apps = new LinkedHashMap<String, ProcessInfo>();
        List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (RunningAppProcessInfo p : processes) {
                if (p.importance <= RunningAppProcessInfo.IMPORTANCE_VISIBLE || p.importance >= maxImportance
                        || p.pkgList == null || p.pkgList.length == 0
                        || context.getPackageName().equals(p.pkgList[0])) {
                    continue;
                }
                ProcessInfo app = apps.get(p.pkgList[0]);
                if (app == null) {
                    app = new ProcessInfo(p.pkgList[0]);
                    try {
                        app.appName = context.getPackageManager().getApplicationLabel(
                                context.getPackageManager().getApplicationInfo(app.packageName, 0)).toString();
                    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                        app.appName = app.packageName;
                    }
                    apps.put(app.packageName, app);
                }
                app.processList.add(p);
            }
        }
        return new ArrayList<ProcessInfo>(apps.values());
    }

    /** Kills the background processes of every other app; returns how many apps. */
    public int killProcesses() {
        List<RunningAppProcessInfo> all = new ArrayList<RunningAppProcessInfo>();
        for (ProcessInfo app : getRunningApps(RunningAppProcessInfo.IMPORTANCE_GONE)) {
            all.addAll(app.processList);
        }
        return killProcesses(all);
    }

    public int killProcesses(List<RunningAppProcessInfo> processes) {
        setState(CleanMemState.Cleaning, null);
        long before = availBytes;
        List<String> killed = new ArrayList<String>();
        for (RunningAppProcessInfo p : processes) {
            for (String pkg : p.pkgList) {
                if (!killed.contains(pkg) && !context.getPackageName().equals(pkg)) {
                    am.killBackgroundProcesses(pkg);
                    killed.add(pkg);
                }
            }
        }
        refresh();
        freedBytes = Math.max(0L, availBytes - before);
        setState(CleanMemState.CleanFinishPre, new CleanResult(killed.size(), freedBytes));
        return killed.size();
    }

    /** Kills the background processes; returns the memory freed, in MB. */
    public int cleanMemory() {
        killProcesses();
        return getFreedMemory();
    }

    public void finishCleaning() {
        resetCleanState();
    }

    public void resetCleanState() {
        setState(CleanMemState.Idle, null);
    }

    private void setState(CleanMemState newState, CleanResult result) {
        state = newState;
        for (CleanListener l : cleanListeners) {
            l.onStateChanged(newState, result);
        }
    }

    public void addListener(ProcessListener l) {
        processListeners.addIfAbsent(l);
    }

    public void removeListener(ProcessListener l) {
        processListeners.remove(l);
    }

    public void addListener(CleanListener l) {
        cleanListeners.addIfAbsent(l);
    }

    public void removeListener(CleanListener l) {
        cleanListeners.remove(l);
    }

    public void registerListener(CleanListener l) {
        addListener(l);
    }

    public void unregisterListener(CleanListener l) {
        removeListener(l);
    }

    public void addCleanListener(CleanListener l) {
        addListener(l);
    }

    public void removeCleanListener(CleanListener l) {
        removeListener(l);
    }

    public void addUsedMemoryListener(UsedMemoryListener l) {
        memoryListeners.addIfAbsent(l);
    }

    public void removeUsedMemoryListener(UsedMemoryListener l) {
        memoryListeners.remove(l);
    }
}
