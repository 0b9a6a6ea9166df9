/*
 * Runs a DrainRateCallback task on a background executor with a server configuration read from a
 * named preference storage. The constructor loads addr, api, api_ver and key, using the default
 * CloudRequest's value for any key that is missing. It then registers as a change listener, so
 * later edits to those four keys rebuild the configuration. start hands the current configuration
 * to the task and notifies the listener once the task returns or throws.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

public class CloudClientImpl implements EditableStorage.ChangeListener, CloudClient {

    private Context appContext;
    private String prefName;
    private DrainRateCallback task;
    private final CloudRequest defaultConfig;
    /**
     * The task receives whatever configuration this holds when the background run begins, not the
     * one held when start was called.
     */
    private CloudRequest config;
    private Listener listener;

    public CloudClientImpl(Context context, String prefName, DrainRateCallback task, CloudRequest defaultConfig) {
        this.prefName = prefName;
        this.task = task;
        this.defaultConfig = defaultConfig;

        this.appContext = context.getApplicationContext();
        StorageManagerDelegate storageMan = new StorageManagerDelegate(appContext);
        EditableStorage storage = (EditableStorage) storageMan.getStorage(this.prefName);
        this.loadConfig(storage);
        storage.addListener(this);
    }

    private void setConfig(CloudRequest config) {
        this.config = config;
    }

    @Override
    public void start() {
        TaskExecutor.execute(new TraceableRunnable("BA", "cloud") {
            @Override
            public void run() {
                // Any Throwable from the task is logged and swallowed, so the listener below is
                // still called after a failure.
                try {
                    task.execute(config);
                } catch (Throwable e) {
                    Log2.debug("CloudClientImpl", "BO cloud", e);
                }
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }

    public void loadConfig(EditableStorage storage) {
        String mAddr = storage.getString("addr", defaultConfig.addr);
        String mAPI = storage.getString("api", defaultConfig.api);
        String mAPIVer = storage.getString("api_ver", defaultConfig.apiVersion);
        String mKey = storage.getString("key", defaultConfig.key);
        // CloudRequest takes the key before the api name and version, which is not the order the
        // values are read above.
        setConfig(new CloudRequest(mAddr, mKey, mAPI, mAPIVer));
    }

    @Override
    public void onStorageChanged(EditableStorage storage, String prefName) {
        if (storage != null && !TextUtils.isEmpty(prefName)) {
            if ("addr".equals(prefName)
                    || "api".equals(prefName)
                    || "api_ver".equals(prefName)
                    || "key".equals(prefName)) {
                this.loadConfig(storage);
            }
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
