package com.zenrivio.csp.internal.base.update;

import android.content.Context;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.analytics.AnalyticsProcessor;
import com.zenrivio.csp.internal.base.analytics.EventRecord;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;

/**
 * The analytics upload task (DA_UPLOAD_TASK): uploads the events of the app and event type that
 * the analytics sink's queue puts first, when their upload interval has passed.
 */
public class PolicyUpdateTask extends ScheduledTask {
    private static final String TAG = PolicyUpdateTask.class.getSimpleName();
    private final Context context;
    private long failedAt;

    public PolicyUpdateTask(Context context) {
        this.context = context;
        this.taskType = ETaskType.DA_UPLOAD_TASK;
    }

    @Override
    public boolean isTimeBased() {
        return false;
    }

    @Override
    public ETaskStatus getStatus() {
        // A retry delay stored by the scheduler after a failure applies until the next run.
        setLastRunTime(-1);
        AnalyticsProcessor sink = CspManager.getAnalyticsSink();
        EventRecord record = sink != null ? sink.getRecord() : null;
        if (record == null) {
            return ETaskStatus.TaskSucceeded;
        }
        LogManager.debug(TAG, "uploading events of appid " + record.getId() + " type " + record.getName());
        if (sink.processRecord(record)) {
            return ETaskStatus.TaskSucceeded;
        }
        failedAt = DeviceUtils.getUnixTimeSeconds();
        ErrorDetails error = sink.getError();
        setErrorInfo(error);
        return error != null && error.getErrorType() == CspErrorType.NETWORK
                ? ETaskStatus.NetworkError : ETaskStatus.TaskFailed;
    }

    /**
     * Seconds until the first queued record is due (its last upload time plus its interval), or -1
     * when nothing waits for upload. After a failed upload, not before the retry delay that the
     * scheduler stored has passed.
     */
    @Override
    public long getFrequency() {
        long retryDue = failedAt + getLastRunTime() - DeviceUtils.getUnixTimeSeconds();
        if (getLastRunTime() > 0 && retryDue > 0) {
            return retryDue;
        }
        AnalyticsProcessor sink = CspManager.getAnalyticsSink();
        EventRecord record = sink != null ? sink.getRecord() : null;
        if (record == null || record.getPriority() < 0) {
            return -1;
        }
        long due = record.getTimestamp() + record.getPriority() - DeviceUtils.getUnixTimeSeconds();
        return due > 0 ? due : 0;
    }

    @Override
    public String getModuleName() {
        return ETaskType.DA_UPLOAD_TASK.toString();
    }
}
