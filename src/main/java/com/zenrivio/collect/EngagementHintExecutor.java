package com.zenrivio.collect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.collect.data.EngagementStore;
import com.zenrivio.collect.data.ProcFields;
import com.zenrivio.collect.data.ProcessUsage;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On each bundle, waits 15 s, then samples processes twice 30 s apart and records up to three
 * packages: the top one by CPU, by memory and by total usage. A package that tops more than one
 * list is recorded once.
 */
public class EngagementHintExecutor implements BundleListener {
    private static final String TAG = "EngagementHintExecutor";

    private Context context;

    /**
     * If context is null, it stays null and sendHints does nothing.
     */
    public EngagementHintExecutor(Context context) {
        if(context != null)
            this.context = context.getApplicationContext();
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Returns null if the store cannot be built or the event JSON cannot be put. Otherwise returns
     * an object holding "evt".
     */
    public JSONObject buildEventJson() {
        EngagementStore engagementStore = null;
        try {
            engagementStore = new EngagementStore(context);
        } catch (Exception e) {
            return null;
        }

        JSONObject jsonInstance = new JSONObject();

        if (engagementStore != null) {

            try {
                jsonInstance.put("evt", engagementStore.getEventJson());
            } catch (JSONException e) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "", e);
                }
                return null;
            }

        }
        return jsonInstance;
    }

    private void sendHints() {

        if (context != null) {

            try {
                // With the 30 s sampling window this keeps the calling thread busy for about 45 s
                // in all.
                Thread.sleep(15 * 1000);
            } catch (InterruptedException e) {
                Log2.debug(TAG, "", e);
            }

            ArrayList<ProcessUsage> deltaList = sampleProcessDeltas();
            ProcessUsage cpuApp;
            ProcessUsage memoryApp;
            ProcessUsage totalUsageApp;
            EngagementStore engagementStore;
            try {
                engagementStore = new EngagementStore(context);
            } catch (Exception e) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "", e);
                }
                return;
            }
            String sessionId = engagementStore.getSessionId();
            cpuApp = findHighestCpu(deltaList);
            if (cpuApp != null)
                engagementStore.record(sessionId, cpuApp.getName(), cpuApp.getCpuTicks(), cpuApp.getMemoryPss(), cpuApp.getTxBytes(), cpuApp.getRxBytes());
            memoryApp = findHighestMemory(deltaList);
            // Names are compared so that the same package is not recorded twice for one session.
            if (memoryApp != null && !memoryApp.getName().equals(cpuApp.getName()))
                engagementStore.record(sessionId,  memoryApp.getName(), memoryApp.getCpuTicks(), memoryApp.getMemoryPss(), memoryApp.getTxBytes(), memoryApp.getRxBytes());
            totalUsageApp = findHighestUsage(deltaList);
            if (totalUsageApp != null && !totalUsageApp.getName().equals(cpuApp.getName())
                    && !totalUsageApp.getName().equals(memoryApp.getName()))
                engagementStore.record(sessionId,  totalUsageApp.getName(), totalUsageApp.getCpuTicks(), totalUsageApp.getMemoryPss(), totalUsageApp.getTxBytes(), totalUsageApp.getRxBytes());

        }
    }

    /**
     * Only packages present in both snapshots give a delta, so a package that starts or stops
     * inside the window is dropped. For example, CPU ticks of 1200 before and 1500 after give 300.
     */
    private ArrayList<ProcessUsage> sampleProcessDeltas() {
        ArrayList<ProcessUsage> procUsageDeltas = new ArrayList<>();
        HashMap<String, ProcessUsage> before = snapshotProcesses();

        try {
            Thread.sleep(30 * 1000);
        } catch (InterruptedException e) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", e);
            }
        }

        HashMap<String, ProcessUsage> after = snapshotProcesses();

        for (String k : before.keySet()) {
            if (after.containsKey(k)) {
                procUsageDeltas.add(delta(before.get(k), after.get(k)));
            }
        }
        return procUsageDeltas;
    }

    @SuppressLint("NewApi")
    private HashMap<String, ProcessUsage> snapshotProcesses() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // The pids keep the order of runningAppProcesses, so memoryInfo[i] belongs to process i.
        // Both loops depend on that alignment.
        int[] pids = new int[runningAppProcesses.size()];
        for (int i = 0; i < pids.length; i++) {
            pids[i] = runningAppProcesses.get(i).pid;
        }
        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);

        HashMap<String, ProcessUsage> procMap = new HashMap<>();
        long cpu, memory, tx, rx;
        String pkgName;

        for (int i = 0; i < runningAppProcesses.size(); i++) {
            // Processes are grouped by their first package name and their values are summed.
            // Traffic is read per uid, so two processes with the same uid at 5000 tx bytes add up
            // to 10000.
            pkgName = runningAppProcesses.get(i).pkgList[0];
            // Processes whose first package is "android" are left out of every snapshot.
            if (pkgName.equals("android"))
                continue;
            cpu = readCpuTicks(runningAppProcesses.get(i).pid);
            memory = memoryInfo[i].getTotalPss();
            tx = TrafficStats.getUidTxBytes(runningAppProcesses.get(i).uid);
            rx = TrafficStats.getUidRxBytes(runningAppProcesses.get(i).uid);

            if (procMap.containsKey(pkgName)) {
                cpu += procMap.get(pkgName).getCpuTicks();
                memory += procMap.get(pkgName).getMemoryPss();
                tx += procMap.get(pkgName).getTxBytes();
                rx += procMap.get(pkgName).getRxBytes();
                procMap.get(pkgName).setCpuTicks(cpu);
                procMap.get(pkgName).setMemoryPss(memory);
                procMap.get(pkgName).setTxBytes(tx);
                procMap.get(pkgName).setRxBytes(rx);
            } else {
                procMap.put(pkgName, new ProcessUsage(pkgName, cpu, memory, tx, rx));
            }
        }
        return procMap;
    }

    /**
     * Catching Throwable keeps any failure, errors included, from reaching the notifier.
     */
    @Override
    public void onBundleReady(Bundle bundle) {

        try {
            sendHints();
        } catch (Exception e) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", e);
            }
        } catch (Throwable t) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", t);
            }
        }

    }

    // Reads the first two stat fields through the hidden Process.readProcFile API,
    // falling back to parsing /proc/<pid>/stat when the method is not available.
    private long readCpuTicks(int pid) {
        // Stays 0 when the reflective call fails for any reason other than a missing method.
        long jiffies = 0;
        long[] procStatValues = new long[7];
        Method readProcFile;
        try {
            readProcFile = android.os.Process.class.getMethod("readProcFile",
                    String.class, int[].class,
                    String[].class,
                    long[].class,
                    float[].class);
            readProcFile.invoke(null, "/proc/" + pid + "/stat", ProcFields.statFields, null, procStatValues, null);

            jiffies = procStatValues[0] + procStatValues[1];

        } catch (NoSuchMethodException e) {
            jiffies = readCpuTimeFromStat(pid);
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", e);
            }
        } catch (IllegalAccessException e) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", e);
            }
        } catch (IllegalArgumentException e) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", e);
            }
        } catch (InvocationTargetException e) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", e);
            }
        }

        return jiffies;
    }

    public long readCpuTimeFromStat(int pid) {
        long cpuTime = 0;
        FileInputStream is = null;
        String cpuTimeStat = null;
        try {
            is = new FileInputStream("/proc/" + pid + "/stat");
            byte[] buffer = new byte[1024];
            int len;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            cpuTimeStat = os.toString();
            os.close();
        } catch (FileNotFoundException e) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", e);
            }
        } catch (IOException e) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", e);
            }
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "", e);
                }
            }
        }

        if (cpuTimeStat != null) {
            // Fields 13 to 16 of /proc/<pid>/stat are utime, stime, cutime and cstime. The result
            // is 0 when the file cannot be read or has fewer than 17 fields.
            String[] stats = cpuTimeStat.split(" ");

            if (stats != null && stats.length >= 17) {
                long utime = Long.parseLong(stats[13]);
                long stime = Long.parseLong(stats[14]);
                long cutime = Long.parseLong(stats[15]);
                long cstime = Long.parseLong(stats[16]);
                cpuTime = utime + stime + cutime + cstime;
            }
        }
        return cpuTime;
    }

    // A negative difference means the counter restarted, so the later value is used as is.
    private ProcessUsage delta(ProcessUsage beforeObj, ProcessUsage afterObj) {
        // For example, 900 before and 300 after gives 300 rather than -600.
        long cpu = afterObj.getCpuTicks() - beforeObj.getCpuTicks() < 0 ? afterObj.getCpuTicks() : afterObj.getCpuTicks() - beforeObj.getCpuTicks();
        long memory = afterObj.getMemoryPss() - beforeObj.getMemoryPss() < 0 ? afterObj.getMemoryPss() : afterObj.getMemoryPss() - beforeObj.getMemoryPss();
        long tx = afterObj.getTxBytes() - beforeObj.getTxBytes() < 0 ? afterObj.getTxBytes() : afterObj.getTxBytes() - beforeObj.getTxBytes();
        long rx = afterObj.getRxBytes() - beforeObj.getRxBytes() < 0 ? afterObj.getRxBytes() : afterObj.getRxBytes() - beforeObj.getRxBytes();
        ProcessUsage delta = new ProcessUsage(beforeObj.getName(), cpu, memory,
                tx, rx);
        return delta;
    }

    /**
     * A strict comparison keeps the earliest entry on a tie. A null or empty list gives null.
     */
    private ProcessUsage findHighestCpu(ArrayList<ProcessUsage> procUsage) {
        ProcessUsage max = null;

        if (procUsage != null && procUsage.size() != 0) {
            max = procUsage.get(0);

            for (int i = 1; i < procUsage.size(); i++) {
                if (procUsage.get(i).getCpuTicks() > max.getCpuTicks()) {
                    max = procUsage.get(i);
                }
            }
        }
        return max;
    }

    private ProcessUsage findHighestMemory(ArrayList<ProcessUsage> procUsage) {
        ProcessUsage max = null;

        if (procUsage != null && procUsage.size() != 0) {
            max = procUsage.get(0);

            for (int i = 1; i < procUsage.size(); i++) {
                if (procUsage.get(i).getMemoryPss() > max.getMemoryPss()) {
                    max = procUsage.get(i);
                }
            }
        }
        return max;
    }

    private ProcessUsage findHighestUsage(ArrayList<ProcessUsage> procUsage) {
        ProcessUsage max = null;

        if (procUsage != null && procUsage.size() != 0) {
            max = procUsage.get(0);

            for (int i = 1; i < procUsage.size(); i++) {
                if (procUsage.get(i).getTotalUsage() > max.getTotalUsage()) {
                    max = procUsage.get(i);
                }
            }
        }
        return max;
    }

}
