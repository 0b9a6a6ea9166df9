/*
 * Singleton registry that builds and holds one HogSensor and one ActiveSensor, each given the
 * application context, and looks them up by key. The bulk start, stop, pause and refresh calls are
 * queued on a single-thread executor, so they run one at a time, off the caller's thread, in the
 * order submitted.
 */
package com.zenrivio.assistant.sensors;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.collect.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class SensorHub {
    private static SensorHub instance;
    private List<SensorSource> sources = new ArrayList<SensorSource>();
    /**
     * One thread keeps start and stop from overlapping; a stopAll queued after startAll runs after
     * it.
     */
    private Executor executor = TaskExecutor.createThreadPool(1, "floating_icon_service");

    private Context context;

    private SensorHub(Context context) {
        this.context = context.getApplicationContext();

        HogSensor hogSensor = new HogSensor();
        hogSensor.setContext(this.context);

        ActiveSensor activeSensor = new ActiveSensor();
        activeSensor.setContext(this.context);

        register(hogSensor);
        register(activeSensor);
    }

    public static SensorHub getInstance(Context context) {
        // Locking on a shared class object makes the lazy creation happen once even when threads
        // call this at the same time; the context of the first caller is the one kept.
        synchronized (SensorSource.class) {
            if (instance == null) {
                instance = new SensorHub(context);
            }

            return instance;
        }
    }

    public SensorSource findSource(String key) {
        for (SensorSource source : sources) {
            // TextUtils.equals treats two nulls as equal; the method returns the first source with
            // a matching key, or null if none matches.
            if (TextUtils.equals(key, source.getKey())) {
                return source;
            }
        }

        return null;
    }

    /**
     * Refresh all
     */
    public void refreshAll() {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                for (SensorSource s : sources) {
                    s.refresh();
                }
            }
        });
    }

    /**
     * Register sensor source
     */
    void register(SensorSource source) {
        sources.add(source);
    }

    /**
     * Pause all sources
     */
    public void pauseAll() {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                for (SensorSource s : sources) {
                    s.pause();
                }
            }
        });
    }

    /**
     * Start all sources
     */
    public void startAll() {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                for (SensorSource s : sources) {
                    s.start();
                }
            }
        });
    }

    /**
     * Stop all sources
     */
    public void stopAll() {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                for (SensorSource s : sources) {
                    s.stop();
                }
            }
        });
    }
}
