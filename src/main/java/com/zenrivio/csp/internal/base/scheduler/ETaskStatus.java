package com.zenrivio.csp.internal.base.scheduler;

/**
 * Outcome of one run of a scheduled task.
 */
public enum ETaskStatus {
    TaskSucceeded,
    TaskFailed,
    NetworkError,
    TaskDBError,
    TaskRemove
}
