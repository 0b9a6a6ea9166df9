package com.zenrivio.cleaner.storage;

import android.content.Context;

import com.zenrivio.cleaner.storage.CleanData.CleanItem;
import com.zenrivio.cleaner.storage.CleanData.CleanProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs its cleaners in priority order. In scan mode (1) it only collects what each would take;
 * in clean mode (2) it then lets each clean, and counts the bytes freed.
 */
public class ScanSession implements CleanTask {
    public static final int MODE_SCAN = 1;
    public static final int MODE_CLEAN = 2;

    public interface ScanCallback {
        void onScanStart();
        void onScanProgress(CleanProgress progress);
        void onFileFinished(String cleanType);
        void onScanFinish();
    }

    public static class Statistics {
        public long foundSize;
        public long freedSize;
    }

    public static class ScanSessionBuilder {
        private final Context context;
        private ScanCallback callback;
        private int mode = MODE_SCAN;
        private boolean enabled;

        public ScanSessionBuilder(Context context) {
            this.context = context.getApplicationContext();
        }

        public ScanSessionBuilder setCallback(ScanCallback callback) {
            this.callback = callback;
            return this;
        }

        public ScanSessionBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public ScanSessionBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ScanSession build() {
            return new ScanSession(this);
        }
    }

    private final Context context;
    private final int mode;
    private final boolean enabled;
    private volatile ScanCallback callback;
    private volatile boolean stopped;
    private final List<Cleaner> cleaners = new ArrayList<Cleaner>();
    private final Map<String, List<CleanItem>> results = new HashMap<String, List<CleanItem>>();
    private final Statistics statistics = new Statistics();

    private ScanSession(ScanSessionBuilder b) {
        context = b.context;
        mode = b.mode;
        enabled = b.enabled;
        callback = b.callback;
    }

    public synchronized void addCleaner(Cleaner cleaner) {
        cleaners.add(cleaner);
    }

    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    public void stop() {
        stopped = true;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    /** What each cleaner found, by cleaner name. */
    public synchronized Map<String, List<CleanItem>> getResults() {
        return new HashMap<String, List<CleanItem>>(results);
    }

    @Override
    public void execute() {
        if (!enabled) {
            return;
        }
        List<Cleaner> list;
        synchronized (this) {
            list = new ArrayList<Cleaner>(cleaners);
        }
        Collections.sort(list, new Comparator<Cleaner>() {
            @Override
            public int compare(Cleaner a, Cleaner b) {
                return a.getPriority() - b.getPriority();
            }
        });
        ScanCallback cb = callback;
        if (cb != null) {
            cb.onScanStart();
        }
        for (final Cleaner cleaner : list) {
            if (stopped) {
                break;
            }
            final List<CleanItem> found = new ArrayList<CleanItem>();
            cleaner.reset();
            cleaner.setScanOnly(true);
            cleaner.run(context, new BaseCleaner.CleanListener() {
                @Override
                public void onCleaned(File file) {
                    CleanItem item = new CleanItem(file.getAbsolutePath(), StorageUtils.getSize(file));
                    found.add(item);
                    statistics.foundSize += item.size;
                    ScanCallback c = callback;
                    if (c != null) {
                        c.onScanProgress(new CleanProgress(cleaner.getName(), item));
                    }
                }
            });
            if (mode == MODE_CLEAN && !stopped) {
                cleaner.setScanOnly(false);
                cleaner.run(context, null);
                for (CleanItem item : found) {
                    statistics.freedSize += Math.max(0L, item.size - StorageUtils.getSize(new File(item.path)));
                }
            }
            synchronized (this) {
                results.put(cleaner.getName(), found);
            }
            cb = callback;
            if (cb != null) {
                cb.onFileFinished(cleaner.getName());
            }
        }
        cb = callback;
        if (cb != null) {
            cb.onScanFinish();
        }
    }
}
