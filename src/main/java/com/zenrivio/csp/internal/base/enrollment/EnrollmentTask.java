/*
 * A scheduled task that runs device enrollment and decides when it should run next. getStatus does
 * the work through a new BasicEnrollment and maps a missing client id to a failure status.
 * getFrequency returns the delay in seconds until the next run. getStatus records its own start
 * time in lastRunTime2 and resets the scheduler's last run time to -1. getFrequency reads both
 * values, so its answer depends on whether getStatus has already run on this instance.
 */
package com.zenrivio.csp.internal.base.enrollment;

import android.content.Context;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.enrollment.basic.BasicEnrollment;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.constants.PolicyLookup;

public class EnrollmentTask extends ScheduledTask {
    private Context context;
    private static final String logTag = EnrollmentTask.class.getSimpleName();
    /**
     * Start time of the latest getStatus call, in Unix seconds. It stays 0 until then, so on a
     * fresh instance getFrequency sees a large gap since the last run.
     */
    private long lastRunTime2 = 0;
    public EnrollmentTask(Context appContext) {
        context = appContext;
    }

    /**
     * Each call builds a new engine bound to the task's context.
     */
    public BasicEnrollment newEnrollmentEngine(){
        return new BasicEnrollment(context);
    }

    public PolicyClient newPolicyLookup(){
        return new PolicyClient(context, true);
    }


    /**
     * Runs enrollment by asking the engine for the client id. A non-empty id means success. An
     * empty or null id with a recorded error becomes NetworkError for network errors and
     * TaskFailed for any other type. With no recorded error, the task still reports success.
     */
    @Override
    public ETaskStatus getStatus() {
        LogManager.info(logTag,"CspEnrollmentTask::Execute()");
        lastRunTime2 = DeviceUtils.getUnixTimeSeconds();
        // Clears any manually set value, so the next getFrequency computes a delay instead of
        // returning that value.
        setLastRunTime(-1L);
        ETaskStatus status = ETaskStatus.TaskSucceeded;
        BasicEnrollment engine = newEnrollmentEngine();
        // The engine is given this task as its parent before the client id is requested.
        engine.setParent(this);
        String clientId = engine.getClientId();
        if(clientId==null ||  clientId.isEmpty()) {
            ErrorDetails error = engine.getLastError();
            if(error!=null) {
                setErrorInfo(error);
                if(error.getErrorType()== CspErrorType.NETWORK){
                    status = ETaskStatus.NetworkError;
                }
                else {
                    status = ETaskStatus.TaskFailed;
                }
            }
        }
        return status;
    }

    /**
     * Returns seconds until the next run. A non-negative last run time is treated as a manually
     * set frequency and returned as is. Otherwise the delay comes from the stored enrollment, and
     * -1 is returned when there is no enrollment.
     */
    @Override
    public long getFrequency(){
        LogManager.info(logTag,"CspEnrollmentTask::GetFrequency()");
        long nextrun = -1;
        long lastrun = getLastRunTime();
        if(lastrun>=0) {
            LogManager.info(logTag, "Returning manually set frequency as : " + lastrun);
            return lastrun;
        }
        else {
            EnrollmentInfo cspEnroll = newEnrollmentEngine().getCspEnrollInfo();
            if (null != cspEnroll) {
                boolean isLocalId = false;
                if(cspEnroll.getToken().getClientId()!=null) {
                    boolean deviceIdEmpty = cspEnroll.getToken().getClientId().isEmpty();
                    String status = cspEnroll.getStatus();
                    // Treated as a local id when the device id is empty or the status equals
                    // OFFLINE, ignoring case; a null client id keeps it false.
                    isLocalId = (deviceIdEmpty || ((status!=null) && status.equalsIgnoreCase(CspEnrollStatus.OFFLINE.getValueString())));
                }

                if (isLocalId) {
                    PolicyClient lookup = newPolicyLookup();
                    lookup.setParent(this);
                    // Looks up the policy under a fixed key, cache first and then the default. The
                    // retry interval comes from the count in the config of the result's error
                    // part, and a count of zero or less becomes 3 * 3600 = 10800 seconds. When the
                    // result or its error part is null, control falls through to the ttl rule
                    // below.
                    PolicyResult pr = lookup.getPolicy("e4924ad0-c513-11e3-be43-ef8523d0c858", PolicyLookup.cacheThenDefault);
                    if(pr!=null && pr.getError()!=null) {
                        int frequency = pr.getError().getConfig().getCount();
                        if (frequency <= 0){
                            frequency = 3 * 3600;   //3 hrs
                        }
                        return frequency  ;
                    }
                }

                // Seconds left until the token's ttl; for example, ttl 5000 at time 4000 gives
                // 1000. Once the ttl has passed, say ttl 5000 at time 5200, a getStatus call made
                // at 5000 is 200 seconds back, within 300, so the delay becomes 3600; with an
                // older or no recorded call it becomes 0 and the task runs at once.
                nextrun = cspEnroll.getToken().getTtl() - DeviceUtils.getUnixTimeSeconds();
                if (nextrun < 0) {
                    long diffLastRun = DeviceUtils.getUnixTimeSeconds() - lastRunTime2;
                    if (diffLastRun<= 5*60) {//300 seconds
                        nextrun = 3600; //1 hour
                        LogManager.info(logTag,
                                String.format("last executation time was less than 1 minute(%d seconds), " +
                                        "will return %d seconds",diffLastRun, nextrun));
                    } else
                        nextrun = 0;
                }
            }
        }
        return nextrun;
    }


    @Override
    public ETaskType getTaskType() { return ETaskType.ENROLLMENT_TASK; }

    @Override
    public String getModuleName(){
        return "McEnrollmentTask";
    }
}
