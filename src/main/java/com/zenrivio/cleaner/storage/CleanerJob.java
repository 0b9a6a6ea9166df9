package com.zenrivio.cleaner.storage;

import com.zenrivio.cleaner.storage.CleanData.CleanItem;
import com.zenrivio.cleaner.storage.CleanData.CleanProgress;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Deletes the items chosen from a scan (a directory is emptied), and counts the bytes freed.
 */
public class CleanerJob implements CleanTask {
    public interface CleanerListener {
        void onCleanStart();
        void onCleanProgress(CleanProgress progress);
        void onCleanFinish();
    }

    private final CopyOnWriteArrayList<CleanerListener> listeners = new CopyOnWriteArrayList<CleanerListener>();
    private Map<String, List<CleanItem>> files = new HashMap<String, List<CleanItem>>();
    private volatile boolean stopped;
    private volatile long cleanedBytes;

    public void setInitialFiles(Map<String, List<CleanItem>> files) {
        this.files = new HashMap<String, List<CleanItem>>(files);
    }

    public void addListener(CleanerListener l) {
        listeners.addIfAbsent(l);
    }

    public void removeListener(CleanerListener l) {
        listeners.remove(l);
    }

    public void stop() {
        stopped = true;
    }

    public long getCleanedBytes() {
        return cleanedBytes;
    }

    @Override
    public void execute() {
        for (CleanerListener l : listeners) {
            l.onCleanStart();
        }
        for (Map.Entry<String, List<CleanItem>> e : files.entrySet()) {
            for (CleanItem item : e.getValue()) {
                if (stopped) {
                    break;
                }
                File file = new File(item.path);
                // A directory is emptied and kept; a file is deleted.
                if (file.isDirectory()) {
                    StorageUtils.clearDirectory(file);
                } else {
                    file.delete();
                }
                long left = StorageUtils.getSize(file);
                if (left < item.size) {
                    cleanedBytes += item.size - left;
                    for (CleanerListener l : listeners) {
                        l.onCleanProgress(new CleanProgress(e.getKey(), item));
                    }
                }
            }
        }
        for (CleanerListener l : listeners) {
            l.onCleanFinish();
        }
    }
}
