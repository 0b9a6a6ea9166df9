package com.zenrivio.mcs.engine;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.MCSVersion;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the one scan engine: opened on first use with the atoms of EngineConfig, used directly by
 * the scanners and, for updates, through submitted callbacks run one at a time.
 */
public final class McsScanEngine {
    private static final String TAG = "McsScanEngine";
    private static McsScanEngine instance = null;

    public interface UpdateCallback {
        void onStart();

        void onEngine(McsEngineWrapper engine) throws EngineException;

        void onFinished(boolean succeeded);

        /**
         * True when the engine should be reopened after onEngine (a new engine was installed).
         */
        boolean wantsCancel();

        String getName();
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Context context = null;
    private McsEngineWrapper engine = null;

    private McsScanEngine() {
    }

    public static synchronized McsScanEngine getInstance() {
        if (instance == null) {
            instance = new McsScanEngine();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * The open engine, or null when it has no context yet or cannot be opened.
     */
    public synchronized McsEngineWrapper getEngine() {
        if (engine == null && context != null) {
            try {
                engine = new McsEngineWrapper(context, EngineConfig.createConfigAtoms(context));
            } catch (EngineException e) {
                Log2.error(TAG, "cannot open the engine", e);
            }
        }
        return engine;
    }

    private synchronized void reopen() {
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }

    public void submit(final UpdateCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                boolean succeeded = false;
                McsEngineWrapper e = getEngine();
                if (e != null) {
                    try {
                        callback.onEngine(e);
                        succeeded = true;
                    } catch (EngineException ex) {
                        Log2.warn(TAG, callback.getName() + " failed: " + ex.getMessage());
                    }
                    if (callback.wantsCancel()) {
                        reopen();
                    }
                }
                callback.onFinished(succeeded);
            }
        });
    }

    /**
     * "MCS.XLM.SDB", or null without an engine.
     */
    public String getVersion() {
        McsEngineWrapper e = getEngine();
        MCSVersion v = (e == null) ? null : e.getVersion();
        return (v == null) ? null : v.getMCSVer() + "." + v.getXLMVer() + "." + v.getSDBVer();
    }

    public String getDatVersion() {
        McsEngineWrapper e = getEngine();
        MCSVersion v = (e == null) ? null : e.getVersion();
        return (v == null) ? null : v.getSDBVer();
    }

    public String getEngineVersion() {
        McsEngineWrapper e = getEngine();
        MCSVersion v = (e == null) ? null : e.getVersion();
        return (v == null) ? null : v.getMCSVer();
    }
}
