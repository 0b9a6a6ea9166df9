package com.zenrivio.monitor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.SortedItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableHandler;
import com.zenrivio.monitor.AppMonitorPolicy.MonitorPolicy;
import com.zenrivio.monitor.ScreenStateMonitor.ScreenStateListener;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.config.PreferenceUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Determines the foreground app using the policy AppMonitorPolicy reports: running tasks, running
 * processes, or accessibility events. Polling runs on a handler thread, and listeners are notified
 * in priority order when the result changes.
 */
@SuppressLint("NewApi")
public final class TopAppMonitor implements Callback,
        MMSAccessibilityService.AccessibilityListener,
        ProcessProbe.ProbeCallback, ScreenStateListener{

    /**
     * generation holds the poll counter value from this probe's last successful probe. Entries
     * whose generation lags after a running-tasks poll are reset and removed.
     */
    private static class ProcessEntry {
        ProcessProbe monitor;
        long lastUpdated;
        int generation;
    }

    private static volatile TopAppMonitor instance;
    /**
     * Probes are reset after this long without a fresh result: 4 s below API 13, 60 s from API 13
     * on.
     */
    private static final long cacheTimeoutMs = 1000 * ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) ? 4 : 60);
    /**
     * Base poll period: 2 s on API 13 through 19, 1 s elsewhere.
     */
    private static final long pollInterval = 1000 * ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) ? 2 : 1);
    /**
     * Backoff ceiling: for example 2 s × 8 = 16 s on API 16, 1 s × 8 = 8 s below API 13, and 1 s ×
     * 2 = 2 s after KitKat.
     */
    private static final long maxPollInterval = pollInterval * ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) ? 8 : 2);
    private final TopAppState currentState = new TopAppState();
    private final SortedItemStore<ListenerEntry> listeners = new SortedItemStore<ListenerEntry>(4);
    private final ItemStore<PolicyListener> policyListeners = new ListItemStore<PolicyListener>(4);
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, ProcessEntry> processCache = new HashMap<Integer, ProcessEntry>();
    private int generation = 0;
    private Context appContext;
    private final Handler handler;
    private final TopAppState snapshot = new TopAppState();
    private boolean screenOn;
    private long backoffMs = 0;
    private String pendingPackage = "";
    private String pendingClass = "";
    private boolean firstProcess = false;
    private String packageName;

    /**
     * Ordering uses priority only, while equality and hash use the listener only. That is why
     * unregisterListener can find an entry by building one with priority 0.
     */
    private static class ListenerEntry implements Comparable<Object> {
        final TopAppListener listener;
        final int priority;

        public ListenerEntry(TopAppListener listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }

        public int comparePriority(ListenerEntry b) {
            // Ordering by subtraction requires priorities whose difference fits in an int.
            return (this.priority - b.priority);
        }

        @Override
        public int compareTo(Object another) {
            return comparePriority((ListenerEntry)another);
        }

        @Override
        public boolean equals(Object obj) {
            return (this == obj) || ((obj instanceof ListenerEntry) && listener.equals(((ListenerEntry) obj).listener));
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }
    }

    public interface TopAppListener {
        public boolean onTopAppChanged(TopAppState state);
    }

    public interface PolicyListener {
        void onPolicyChanged(MonitorPolicy newPolicy);
    }

    private TopAppMonitor(Context context) {
        appContext = context.getApplicationContext();
        packageName = appContext.getPackageName();
        handler = TaskExecutor.createHandler(null, this, null, "TopAppMonitor");
        if (handler instanceof TraceableHandler) {
            ((TraceableHandler)handler).setTrace("TopAppMonitor", "Worker");
        }

        // screenOn is read and written only while holding the snapshot lock. The initial value
        // comes from the screen monitor's addListener return.
        synchronized (snapshot) {
            screenOn = ScreenStateMonitor.getInstance(appContext).addListener(this);
        }
        AppMonitorPolicy policyObj = AppMonitorPolicy.getInstance(appContext);
        // Accessibility events are subscribed only when the policy supports them. If that policy
        // is already active at startup, the grant is reported once here.
        if (policyObj.supportsAccessibility()) {
            MMSAccessibilityManager.getInstance(appContext).addListener(this);
            MonitorPolicy policy =policyObj.getMonitorPolicy();
            if (MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE.equals(policy)) {
                reportAccessibilityGranted(true);
            }
        }
    }

    public static final class TopAppState{
        public String topPackage;
        public RunningTaskInfo topTask;
        public MonitorPolicy policy;
        boolean foreground;

        public TopAppState(){}

        public TopAppState(TopAppState from) {
            this.topPackage = from.topPackage;
            this.topTask = from.topTask;
            this.foreground = from.foreground;
            this.policy = from.policy;
        }
    }


    /**
     * Probes each pid at most once per generation and returns the cached state on repeat calls
     * within the same poll. After cacheTimeoutMs since the last reset, the probe is reset before
     * probing again. A negative result drops the entry, so the next poll starts a fresh probe.
     */
    private int getProcessState(int pid) {
        ProcessEntry entry = processCache.get(pid);
        if (entry == null) {
            entry = new ProcessEntry();
            entry.monitor = new ProcessProbe(pid, this);
            entry.lastUpdated = SystemClock.elapsedRealtime();
            processCache.put(pid, entry);
        } else if (entry.generation == generation) {
            return entry.monitor.getLastState();
        } else if (SystemClock.elapsedRealtime() > (entry.lastUpdated + cacheTimeoutMs)) {
            entry.monitor.reset();
            entry.lastUpdated = SystemClock.elapsedRealtime();
        }

        int state = entry.monitor.probeState();
        if (state < 0) {
            entry.monitor.reset();
            processCache.remove(pid);
        } else {
            entry.generation = generation;
        }
        return state;
    }

    /**
     * Only the most recent task is accepted, and only when its base package is the given package
     * or this app, or its top activity is the emergency dialer. An empty package, no
     * ActivityManager or no tasks yields null.
     */
    private RunningTaskInfo findTaskForPackage(String topPackage) {
        if (TextUtils.isEmpty(topPackage)) return null;

        RunningTaskInfo topTask = null;
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            return null;
        }

        List<RunningTaskInfo> tasks = activityManager.getRunningTasks(2);
        if ((tasks == null) || (tasks.size() <= 0)) {
            return null;
        }

        Log2.debug("TopAppMonitor", "topPackage: " + topPackage);
        for (int i = 0; i < tasks.size(); i++) {
            RunningTaskInfo task = tasks.get(i);
            if (Log2.isLoggable("TopAppMonitor", Log.DEBUG)) {
                Log2.debug("TopAppMonitor", i + " running "
                        + task.baseActivity.getPackageName() + ", "
                        + task.topActivity.getClassName());
            }
        }

        // Double check its a genuine top task
        topTask = tasks.get(0);
        if (topTask == null) {
            return null;
        }

        if (topTask.baseActivity.getPackageName().equals(topPackage) ||  topTask.baseActivity.getPackageName().equals(packageName) || topTask.topActivity.getClassName().equals("com.android.phone.EmergencyDialer")) {
            return topTask;
        } else {
            return null;
        }
    }

    public static TopAppMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (TopAppMonitor.class) {
                if (instance == null) {
                    instance = new TopAppMonitor(context);
                }
            }
        }
        return instance;
    }

    /**
     * A new state without a package never counts as a change. A different package always does. For
     * the same package it counts as a change only when both top activities are known and their
     * class names differ.
     */
    private boolean isTopAppChanged(TopAppState oldState, TopAppState newState) {
        if ((newState == null) || (newState.topPackage == null)) {
            return false;
        }

        if ((oldState == null) || (oldState.topPackage == null)) {
            return true;
        }
        if (!oldState.topPackage.equals(newState.topPackage)) {
            return true;
        }

        if ((oldState.topTask == null) || (newState.topTask == null)) {
            return false;
        }

        if ((oldState.topTask.topActivity == null) || (newState.topTask.topActivity == null)) {
            return false;
        }


        if (!oldState.topTask.topActivity.getClassName().equals(newState.topTask.topActivity.getClassName())) {
            return true;
        }

        return false;
    }

    /**
     * Class.forName uses this app's class loader, so only view classes visible here (such as
     * framework widgets) are recognised. Classes it cannot load count as non-views.
     */
    private boolean isViewClass(String packageName, String className) {
        try {
            return View.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Every poll uses message code 0, so removeMessages(0) cancels or coalesces all pending polls.
     */
    private void scheduleNextPoll(long delay) {
        handler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * The success flag only affects the debug log line. The report is sent whenever reporting is
     * available.
     */
    private void reportAccessibilityGranted(boolean success) {
        ReportManager2 reportMgr = new ReportManagerDelegate(appContext.getApplicationContext());
        if (reportMgr.isAvailable2()) {
            Report report = ReportBuilder.create("event");
            report.putField("event", "accessibility_granted");
            report.putField("category", "Application");
            report.putField("action", "Accessibility - Granted");
            report.putField("feature", "General");
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("desired", String.valueOf(true));
            report.putField("&cd29", "On");

            reportMgr.report2(report);

            if (Log2.isLoggable("TopAppMonitor", Log.DEBUG)) {
                Log2.debug("TopAppMonitor", "accessibility_activate_success: " + success);
            }
        }
    }

    /**
     * Each listener gets the same copy, in store order. A listener returning true stops delivery
     * to the rest, and an exception from one listener is logged and the loop moves on.
     */
    private void notifyTopAppChanged2() {
        TopAppState snapshot2 = new TopAppState(currentState);
        for (ListenerEntry entry : listeners.getItems()) {
            try {
                if (entry.listener.onTopAppChanged(snapshot2)) {
                    if (Log2.isLoggable("TopAppMonitor", Log.DEBUG)) {
                        Log2.debug("TopAppMonitor",
                                "notifyTopAppChanged() stopped due to "
                                        + entry.listener);
                    }
                    break;
                }
            } catch (Throwable t) {
                Log2.warn("TopAppMonitor", "notifyTopAppChanged()", t);
            }
        }
    }

    private void notifyPolicyChanged() {
        if (Log2.isLoggable("TopAppMonitor", Log.DEBUG)) {
            Log2.debug("TopAppMonitor","notifyMonitorPolicyChanged into: "+ currentState.policy);
        }

        for (PolicyListener listener : policyListeners.getItems()) {
            try {
                listener.onPolicyChanged(currentState.policy);
            } catch (Throwable t) {
                Log2.warn("TopAppMonitor", "notifyMonitorPolicyChanged ()",t);
            }
        }
    }

    /**
     * Fills and returns the shared this.snapshot object, so each call overwrites the previous
     * result. Callers copy its fields out.
     */
    private TopAppState queryRunningTasks() {
        boolean topAppFound = false;
        TopAppState snapshot = this.snapshot;
        snapshot.topPackage = null;
        snapshot.topTask = null;
        snapshot.foreground = false;
        snapshot.policy = MonitorPolicy.POLICY_GET_RUNNING_TASKS;

        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        HashSet<String> packages = new HashSet<String>();
        boolean topTaskSet = false;

        // The top activity of the first of up to four recent tasks becomes the top app. The
        // packages of all those tasks are collected so their processes get probed.
        List<RunningTaskInfo> tasks = am.getRunningTasks(4);

        for (RunningTaskInfo task : tasks) {
            ComponentName taskComponent = task.topActivity;
            if (!topTaskSet) {
                snapshot.topPackage = taskComponent.getPackageName();
                snapshot.topTask = task;
                topTaskSet = true;
            }

            packages.add(taskComponent.getPackageName());

            if (Log2.isLoggable("TopAppMonitor", Log.DEBUG)) {
                Log2.debug("TopAppMonitor", "RunningTask: "
                        + taskComponent);
            }
        }

        if (Log2.isLoggable("TopAppMonitor", Log.DEBUG)) {
            Log2.debug("TopAppMonitor",
                    "Top task is: " + snapshot.topTask.topActivity);
        }
        // Bumping the counter makes every cached probe stale, so getProcessState probes each
        // relevant pid once in this poll.
        ++generation;
        int topPackageState = -1;

        // Every process hosting one of the task packages is probed once, even after the top app is
        // found, so its cache entry survives the purge below. foreground is true only when the
        // process holding the top package reports state 0.
        for (RunningAppProcessInfo ps : am.getRunningAppProcesses()) {
            topPackageState = -1;
            boolean foundTask = true;
            String[] packageList = ps.pkgList;
            for (String p : packageList) {
                if (packages.contains(p)) {
                    if (foundTask) {
                        foundTask = false;
                        topPackageState = getProcessState(ps.pid);
                        if (Log2.isLoggable("TopAppMonitor", Log.DEBUG)) {
                            Log2.debug("TopAppMonitor", "Monitoring: " + p + "("
                                    + ps.pid + ")");
                        }
                    }

                    if (topAppFound) {
                        break;
                    }
                    if (p.equals(snapshot.topPackage)) {
                        snapshot.foreground = (topPackageState == 0);
                        topAppFound = true;
                        break;
                    }
                }
            }
        }

        // Drops probes for processes that no longer host any recent task, resetting each one
        // first.
        Iterator<Map.Entry<Integer, ProcessEntry>> it  = processCache.entrySet().iterator();
        while(it.hasNext()) {
            ProcessEntry entry = it.next().getValue();
            if (entry.generation != generation) {
                entry.monitor.reset();
                it.remove();
            }
        }
        return snapshot;
    }

    private TopAppState computeTopAppState() {
        TopAppState snapshot = new TopAppState();
        AppMonitorPolicy policyObj = AppMonitorPolicy.getInstance(appContext);
        MonitorPolicy policy = policyObj.getMonitorPolicy();
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        int index;
        String processName = null;

        switch (policy) {
            case POLICY_GET_RUNNING_PROCESSES:
                if ((am != null)
                        && (am.getRunningAppProcesses() != null)) {
                    firstProcess = true;

                    // Default top package: the last entry in the first listed process's package
                    // list. The first foreground-importance process then replaces it.
                    index = (am.getRunningAppProcesses().get(0).pkgList).length - 1;
                    processName = (am.getRunningAppProcesses().get(0).pkgList)[index];
                    snapshot.topPackage = processName;
                    for (RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
                        if (procInfo.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            continue;
                        }
                        index = (procInfo.pkgList).length - 1;
                        if (firstProcess) {
                            firstProcess = false;
                            processName = (procInfo.pkgList)[index];
                            snapshot.topPackage = processName;
                        }
                        // When the process state is restricted, the hidden field is not read, and
                        // the loop keeps scanning the foreground processes.
                        if (AppMonitorPolicy.isProcessStateRestricted()) {
                            continue;
                        }
                        try {
                            // Reads the hidden processState field by reflection. A value of 1
                            // takes the process name but keeps scanning, and a value of 2 takes
                            // the package and stops. Any reflection error is logged and also stops
                            // the scan.
                            Field field = RunningAppProcessInfo.class.getDeclaredField("processState");
                            Integer procState = field.getInt(procInfo);
                            if (procState == 1) {
                                processName = procInfo.processName;
                                snapshot.topPackage = processName;
                            }
                            if (procState != 2) {
                                continue;
                            }
                            processName = (procInfo.pkgList)[index];
                            snapshot.topPackage = processName;
                        } catch (Exception ex) {
                            Log2.warn("TopAppMonitor", "process exception", ex);
                        }
                        break;
                    }
                    if (Log2.isLoggable("TopAppMonitor", Log.DEBUG)) {
                        Log2.debug("TopAppMonitor",
                                "Original top package: " + snapshot.topPackage);
                    }
                    // Under this policy the result is always marked foreground.
                    snapshot.foreground = true;
                    snapshot.policy = MonitorPolicy.POLICY_GET_RUNNING_PROCESSES;
                    snapshot.topTask = findTaskForPackage(snapshot.topPackage);

                    // With the emergency dialer on top, this app's own package is reported as the
                    // top app.
                    if ((snapshot.topTask != null) && (snapshot.topTask.topActivity.getClassName().equals("com.android.phone.EmergencyDialer"))) {
                        snapshot.topPackage = packageName;
                    }
                }
                break;

            case POLICY_ACCESSIBILITY_SERVICE:
                // Built only from the last accepted accessibility event. The synthetic task
                // carries just topActivity. Until an event arrives, topPackage stays null, which
                // isTopAppChanged never treats as a change.
                snapshot = new TopAppState();
                if (!TextUtils.isEmpty(pendingPackage) && !TextUtils.isEmpty(pendingClass)) {
                    snapshot.topPackage = pendingPackage;
                    RunningTaskInfo info = new RunningTaskInfo();
                    info.topActivity = new ComponentName(pendingPackage, pendingClass);
                    snapshot.topTask = info;
                    snapshot.foreground = true;
                }
                snapshot.policy = MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE;
                break;

            case POLICY_GET_RUNNING_TASKS:
                snapshot = queryRunningTasks();
                break;

            case POLICY_UNAVAILABLE:
                snapshot.policy=MonitorPolicy.POLICY_UNAVAILABLE;
                break;

            default:
                break;

        }
        return snapshot;
    }

    /**
     * Policy listeners are kept only when accessibility is supported. The current policy is
     * returned either way.
     */
    public MonitorPolicy addPolicyListener(PolicyListener listener) {
        AppMonitorPolicy policyObj = AppMonitorPolicy.getInstance(appContext);
        if (policyObj.supportsAccessibility() && listener != null) {
            policyListeners.add(listener);
        }
        return policyObj.getMonitorPolicy();
    }

    public TopAppState registerListener2(TopAppListener listener, int priority) {
        if (Log2.isLoggable("TopAppMonitor", Log.ERROR)
                && !PreferenceUtils.getBoolean(appContext,
                "user_accepted_eula")) {
            Log2.error("TopAppMonitor", "registerListener()",
                    new Exception());
        }

        // When the store reports a single listener after this add, an immediate poll starts the
        // polling cycle. The priority is stored negated, so larger requested priorities compare
        // lower.
        if (1 == listeners.add(new ListenerEntry(listener, -priority))) {
            scheduleNextPoll(0);
        }


        // The copy is taken under the lock. foreground is not copied and stays false.
        TopAppState result = new TopAppState();
        synchronized (snapshot) {
            result.topPackage = currentState.topPackage;
            result.topTask = currentState.topTask;
            result.policy = currentState.policy;
        }
        return result;
    }

    /**
     * Delayed by 100 ms so a burst of probe callbacks collapses into one poll.
     */
    @Override
    public void requestRefresh() {
        scheduleNextPoll(100);
    }

    public void restartPolling(long delay) {
        handler.removeMessages(0);
        scheduleNextPoll(delay);
    }

    public void unregisterListener(TopAppListener listener) {
        // When the last listener leaves, the scheduled poll finds nobody listening (unless policy
        // listeners remain) and clears the state and process cache.
        if (0 == listeners.remove(new ListenerEntry(listener, 0))) {
            scheduleNextPoll(0);
        }
    }

    @Override
    public void onScreenStateChanged(boolean screenOn) {
        // Turning the screen off makes the next poll clear the state and notify listeners. Turning
        // it on restarts polling.
        synchronized (snapshot) {
            this.screenOn = screenOn;
        }
        scheduleNextPoll(0);
    }

    public MonitorPolicy removePolicyListener(PolicyListener listener) {
        AppMonitorPolicy policyObj = AppMonitorPolicy.getInstance(appContext);
        if (policyObj.supportsAccessibility() && listener != null) {
            policyListeners.remove(listener);
        }
        return policyObj.getMonitorPolicy();
    }

    /**
     * Computes synchronously on the caller's thread only when no top package is known yet. It
     * returns the live currentState object, which the poll thread keeps changing, so copy it for a
     * stable view.
     */
    public TopAppState getTopAppState() {
        synchronized (snapshot) {
            if (currentState != null && currentState.topPackage == null){
                TopAppState snapshot2 = null;
                try {
                    snapshot2 = computeTopAppState();
                } catch (Exception exp) {
                    Log2.warn("TopAppMonitor", "applyStrategy: ",exp);
                }

                if (snapshot2 == null) {
                    return new TopAppState();
                }

                currentState.topPackage = snapshot2.topPackage;
                currentState.topTask = snapshot2.topTask;
                currentState.foreground = snapshot2.foreground;
                currentState.policy = snapshot2.policy;
            }
        }

        if (Log2.isLoggable("TopAppMonitor", Log.DEBUG)) {
            Log2.debug("TopAppMonitor","[G]Final top package: "+ currentState.topPackage);
            if (currentState.topTask != null) {
                Log2.debug("TopAppMonitor","[G]Final top activity = "+ currentState.topTask.topActivity);
            }
        }
        return currentState;
    }
    public boolean isPolicyAvailable() {
        return (AppMonitorPolicy.getInstance(appContext).getMonitorPolicy() != MonitorPolicy.POLICY_UNAVAILABLE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any other queued polls are dropped, so at most one follow-up poll stays pending after
        // this run.
        handler.removeMessages(0);
        boolean screenState;
        synchronized (snapshot) {
            screenState = this.screenOn;
        }
        // Polling happens only while the screen is on and someone is listening. Otherwise cached
        // probes are reset and listeners receive an empty state.
        if (screenState
                && (listeners.size() != 0 || policyListeners.size() != 0)) {
            boolean changed = false;
            TopAppState snapshot2;
            try {
                synchronized (snapshot) {
                    snapshot2 = computeTopAppState();
                    changed = isTopAppChanged(currentState, snapshot2);
                    currentState.topPackage = snapshot2.topPackage;
                    currentState.topTask = snapshot2.topTask;
                    currentState.policy = snapshot2.policy;
                    currentState.foreground = snapshot2.foreground;
                }
            } catch (Throwable t) {
                Log2.warn("TopAppMonitor", "handleMessage()", t);
            }

            if (changed) {
                Log2.debug("TopAppMonitor", "Top application changed to: "+ currentState.topPackage);
                notifyTopAppChanged2();
            }

            // The accessibility and unavailable policies are not rescheduled here, because
            // accessibility events and status changes trigger their polls.
            if (((currentState.policy != MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) &&
                (currentState.policy != MonitorPolicy.POLICY_UNAVAILABLE) )){
                // Backoff: 300 ms while not foreground. A change or the running-processes policy
                // returns to the base interval. Otherwise the interval doubles up to the ceiling
                // and then wraps: with a 2 s base and 16 s ceiling it goes 4, 8, 16, 4 s, and with
                // 1 s and 2 s it stays at 2 s.
                if (!currentState.foreground) {
                    backoffMs = 300;
                } else if (changed
                        || (currentState.policy == MonitorPolicy.POLICY_GET_RUNNING_PROCESSES)) {
                    backoffMs = pollInterval;
                } else {
                    if ((pollInterval > backoffMs) || (maxPollInterval <= backoffMs)) {
                        backoffMs = pollInterval;
                    }
                    backoffMs <<= 1;
                }
                scheduleNextPoll(backoffMs);
            }
        } else {
            synchronized (snapshot) {
                for(ProcessEntry entry: processCache.values()) {
                    entry.monitor.reset();
                }
                processCache.clear();

                currentState.topPackage = null;
                currentState.topTask = null;
                currentState.foreground = false;
                currentState.policy = null;
            }
            notifyTopAppChanged2();
        }

        return true;
    }

    @Override
    public void onAccessibilityEventReceived(AccessibilityEvent event) {
        if (event != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (Log2.isLoggable("TopAppMonitor", Log.DEBUG)) {
                        Log2.debug("TopAppMonitor", "AEventReceived " +event.getEventType());
                    }
                }

                CharSequence currentPackage = event.getPackageName();
                CharSequence currentClass = event.getClassName();
                if (currentPackage != null && currentClass != null) {
                    String currentPackageStr = currentPackage.toString();
                    String currentClassStr = currentClass.toString();
                    // Events from view classes and events with both package and class empty are
                    // ignored. Anything else becomes the pending top app.
                    if (isViewClass(currentPackageStr, currentClassStr)
                            || ("".equals(currentPackageStr) && "".equals(currentClassStr))) {
                        if (Log2.isLoggable("TopAppMonitor", Log.DEBUG))
                            Log2.debug("TopAppMonitor", "Ignored AccessibilityEvent: " + event.getEventType());
                    } else {
                        pendingPackage = currentPackageStr;
                        pendingClass = currentClassStr;
                        // A 100 ms delay plus removeMessages in handleMessage turns a burst of
                        // events into one poll.
                        scheduleNextPoll(100);
                    }
                }
            } catch (Exception e) {
                if (Log2.isLoggable("TopAppMonitor", Log.ERROR))
                    Log2.error("TopAppMonitor", "Exception", e);
            }
        }
    }

    @Override
    public void onAccessibilityServiceStatusChanged(boolean isActive) {
        // The policy is set directly on currentState without a poll, and policy listeners are
        // told. Gaining the service also sends the grant report.
        AppMonitorPolicy policyObj = AppMonitorPolicy.getInstance(appContext);
        if (policyObj.supportsAccessibility()) {
            if (!isActive) {
                currentState.policy = MonitorPolicy.POLICY_UNAVAILABLE;
            } else {
                currentState.policy = MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE;
                reportAccessibilityGranted(true);
            }
            notifyPolicyChanged();
        }

        // Losing the service schedules a poll so the state is recomputed under whatever policy now
        // applies.
        if (!isActive) {
            scheduleNextPoll(100);
        }
    }
}
