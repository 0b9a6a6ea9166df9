/*
 * A scheduled task that runs context enrollment. getStatus resets the manual scheduling state,
 * picks the trigger flag (heartbeat when none is set), calls
 * ContextEnrollmentManager.enrollWithTrigger, and maps the outcome to a task status. getFrequency
 * returns a manually set run time when one exists. Otherwise it returns the policy's upload
 * interval, or the default of 259200 when the policy is missing or the interval is not positive.
 * contextFlag is guarded by one lock on the class object, which all instances share.
 */
package com.zenrivio.csp.internal.base.enrollment.context;

import android.content.Context;

import com.zenrivio.csp.internal.base.KeyStore2;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.constants.ContextEnrollmentTriggerFlag;
import com.zenrivio.csp.internal.constants.PolicyLookup;

public class EnrollmentDataUploadTask extends ScheduledTask {

    private Context context;
    private String contextFlag;
    /**
     * Set to -1 at the start of every getStatus run.
     */
    private long manualFrequency;
    private static final String tag = EnrollmentDataUploadTask.class.getSimpleName();

    public EnrollmentDataUploadTask(Context context) {
        super();
        this.context = context;
    }

    public void setManualFrequency(long manualInterval) {
        this.manualFrequency = manualInterval;
    }

    public void setContextFlag(String flag){
        // Locks on the class, not the instance, so writes from different task instances also wait
        // for each other.
        synchronized (EnrollmentDataUploadTask.class) {
            this.contextFlag = flag;
        }
    }

    @Override
    public ETaskStatus getStatus() {

        LogManager.info(tag, "CspEnrollmentDataUploadTask::Execute()");
        // Setting the last run time to -1 sends the next getFrequency call past the manual branch
        // to the policy, so a manual interval applies only until the next run.
        setLastRunTime(-1);
        setManualFrequency(-1);
        // This local variable hides the field, so the heartbeat default is never stored back.
        String contextFlag = this.getContextFlag();
        if(contextFlag==null || contextFlag.isEmpty()){
            contextFlag = ContextEnrollmentTriggerFlag.HEARTBEAT.getValue();
        }

        LogManager.info(tag, "CspEnrollmentDataUploadTask - Execute() : context flag :" + contextFlag);

        ContextEnrollmentManager ceMgr = new ContextEnrollmentManager(context);
        try{
            ceMgr.enrollWithTrigger(contextFlag);
            // The flag is cleared only on success, so a failed run keeps it for the next attempt.
            this.setContextFlag("");

            return ETaskStatus.TaskSucceeded;
        }catch(Exception ex){
            LogManager.error(tag, "Exception in execute() : " + ex.getMessage());
            this.setErrorInfo(ceMgr.getLastError());
            // An exception whose message contains "Network Error" becomes NetworkError. Every
            // other failure falls through to TaskFailed, after the manager's last error is stored.
            if(ex.getMessage() != null && ex.getMessage().contains("Network Error"))
                return ETaskStatus.NetworkError;
        }
        return ETaskStatus.TaskFailed;
    }

    @Override
    public long getFrequency() {

        LogManager.info(tag, "CspEnrollmentDataUploadTask::GetFrequency()");
        long frequency = 259200L;
        // The last run time serves as the manual interval. For example, with a last run time of
        // 600 and a manual frequency of 300, the last run time becomes 300, the manual frequency
        // becomes 300, and 600 is returned, because it was captured before the change.
        long manInterval = getLastRunTime();
        if(manInterval >= 0){
            if(getManualFrequency() > 0){
                setLastRunTime(getManualFrequency() < getLastRunTime() ? getManualFrequency() : getLastRunTime());
            }
            setManualFrequency(getLastRunTime());
            LogManager.info(tag, "Returning manually set frequency as : " + manInterval);
            return manInterval;
        }

        String appid = KeyStore2.getInstance(this.context, "YOUR_APP_ID").getAppId();
        PolicyClient polReq = newPolicyRequest();
        polReq.setParent(this);
        // Uses the cacheThenDefault lookup, not the cacheServerThenDefault that
        // DeviceInfoCollector uses.
        PolicyResult res = polReq.getSerializedPolicy(appid, PolicyLookup.cacheThenDefault);
        if(res == null) {
            LogManager.info(tag, "Failed to get policy for appid: " + appid);
            return frequency;
        }

        long contextUploadInterval = res.getPolicy().getContextEnrollmentPolicy().getContextUploadInterval();
        // An interval of zero or less keeps the default.
        if(contextUploadInterval <= 0){
            LogManager.info(tag,"contextUploadInterval : " + contextUploadInterval + ", returning default frequency : " + frequency);
        }else{
            frequency = contextUploadInterval;
            LogManager.info(tag, "returning frequency : " + frequency);
        }
        return frequency;
    }

    @Override
    public ETaskType getTaskType() {
        return ETaskType.ENROLLMENT_DATA_UPLOAD_TASK;
    }

    public String getContextFlag(){
        synchronized (EnrollmentDataUploadTask.class) {
            return this.contextFlag;
        }
    }

    public long getManualFrequency(){
        return this.manualFrequency;
    }

    @Override
    public String getModuleName(){
        return "EnrollmentDataUploadTask";
    }

    /**
     * Returns a new client on every call; getFrequency then sets this task as its parent.
     */
    PolicyClient newPolicyRequest(){
        return new PolicyClient(context, true);
    }
}
