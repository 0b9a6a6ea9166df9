package com.zenrivio.cleaner.storage;

/**
 * Runs the storage scans and clean jobs, one at a time, on the dispatcher's thread.
 */
public class StorageCleaner {
    public enum TaskState { START, FINISH }

    public interface TaskListener {
        void onTaskState(CleanTask task, TaskState state);
    }

    private final TaskDispatcher dispatcher = new TaskDispatcher();
    private volatile ScanSession scanSession;
    private volatile CleanerJob cleanerJob;

    public void setScanSession(ScanSession session) {
        scanSession = session;
        dispatcher.submit(session);
    }

    public void setCleanerJob(CleanerJob job) {
        cleanerJob = job;
        dispatcher.submit(job);
    }

    public ScanSession getScanSession() {
        return scanSession;
    }

    public CleanerJob getCleanerJob() {
        return cleanerJob;
    }
}
