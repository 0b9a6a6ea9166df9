/*
 * Process-wide registry of named cloud clients built by CloudClientFactory. The lookup and report
 * clients are registered only below Android N, while the battery drain client is always present,
 * so getClient returns null for the first two on newer releases. setEnabled passes the flag to
 * every registered client. When enabling, it may also queue a first refresh of the lookup and
 * drain clients on TaskExecutor.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the cloud clients by name
 * 
 */
public class CloudManager {
    private static final String TAG = "BatteryDrain";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built manager to
     * other threads.
     */
    private static volatile CloudManager instance;
    private Context appContext;
    private Map<String, CloudDataTask> clients = new HashMap<String, CloudDataTask>(2);

    /**
     * The map is filled only here and is not changed afterwards.
     */
    private CloudManager(Context context) {
        appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            clients.put("ba.cloud.client.lookup",
                    CloudClientFactory.create(appContext, "ba.cloud.client.lookup"));
            clients.put("ba.cloud.client.report",
                    CloudClientFactory.create(appContext, "ba.cloud.client.report"));
        }
        clients.put("ba.cloud.client.batterydrain",
                CloudClientFactory.create(appContext, "ba.cloud.client.batterydrain"));
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static CloudManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CloudManager.class) {
                if (instance == null) {
                    instance = new CloudManager(context);
                }
            }
        }
        return instance;
    }

    private void runFirstLookup() {
        if (Log2.isLoggable(TAG, 0)) {
            Log2.debug(TAG, "runFirstLookup execute run!");
        }
        StorageManagerDelegate mStorage = new StorageManagerDelegate(appContext);
        EditableStorage estore = (EditableStorage) mStorage.getStorage("ba.cloud.lookup");
        // The first lookup runs only when lookup is enabled in the ba.cloud.lookup storage and its
        // first-run flag is still false.
        if (estore.getBoolean("enabled", false)) {
            if (!estore.getBoolean("ba_cloud_lookup_first", false)) {
                // The flag is committed before the task is queued, so a second setEnabled(true)
                // does not queue another first lookup, even if the refresh later fails.
                estore.getEditor().putBoolean("ba_cloud_lookup_first", true).commit();
                TaskExecutor.execute(new TraceableRunnable("BA", "cloud") {
                    @Override
                    public void run() {
                        // the lookup client is only registered below Android N
                        CloudDataTask client = clients.get("ba.cloud.client.lookup");
                        if (client != null) {
                            client.refresh();
                        }
                    }
                });
            }
        }
    }

    private void runFirstLookupBattery() {
        if (Log2.isLoggable(TAG, 0)) {
            Log2.debug(TAG, "runFirstLookupBattery execute run!");
        }
        StorageManagerDelegate mStorage = new StorageManagerDelegate(appContext);
        EditableStorage estore = (EditableStorage) mStorage.getStorage("ba.drainrate.lookup");
        if (estore.getBoolean("enabled", false)) {
            // The same enabled and first-run gate is read from the ba.drainrate.lookup storage.
            if (!estore.getBoolean("ba_drain_rate_lookup_first", false)) {
                TaskExecutor.execute(new TraceableRunnable("BA", "cloud") {
                    @Override
                    public void run() {
                        // The drain client is registered on every SDK level, so no null check is
                        // made here.
                        clients.get("ba.cloud.client.batterydrain").refresh();
                    }
                });
            }
        }
    }
    
    public CloudStartable getClient(String name) {
        CloudStartable client = null;
        // A null or empty name returns null without taking the lock.
        if (!TextUtils.isEmpty(name)) {
            synchronized (this) {
                client = clients.get(name);
            }
        }
        return client;
    }

    public void setEnabled(boolean enabled) {
        // Holding the manager lock through the first-run checks keeps two concurrent enable calls
        // from both seeing the lookup flag unset.
        synchronized (this) {
            for (Map.Entry<String, CloudDataTask> entry : clients.entrySet()) {
                entry.getValue().setEnabled(enabled);
            }

            if (enabled) {
                runFirstLookup();
                runFirstLookupBattery();
            }
        }
    }
}
