package com.zenrivio.csp.internal.base.enrollment.context;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.enrollment.NetworkInfo2;
import com.zenrivio.csp.internal.base.enrollment.NetworkInfoStore;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.CoreAppIdChecker;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyData;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.request.AppStateStore;
import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.constants.ContextEnrollmentTriggerFlag;
import com.zenrivio.csp.internal.constants.NetworkType;
import com.zenrivio.csp.internal.constants.PolicyLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class manages context enrollment requests
 *
 */
public class ContextEnrollmentManager {

    private static final String LOG_TAG = ContextEnrollmentManager.class.getSimpleName();
    private Context context;
    private ErrorDetails lastError;
    private static final ReentrantLock syncLock = new ReentrantLock(true);

    private final int immediateDelaySeconds = 300;//5 minutes - This value is used in case of we are unable to interpret value from policy 
    private final long regularDelaySeconds = (60 * 60 * 24); //1 day - This value is used in case of we are unable to interpret value from policy 
    private final long recentSeenWindowSeconds = 900; //15 minutes - last seen of a network is not updated again within this window


    public ContextEnrollmentManager(Context context) {
        this.context = context;
    }

    private boolean isPolicyItemChanged(String policyItems, ArrayList<String> changedItems) {
        boolean isPolicyItemChanged = false;

        if (changedItems.isEmpty()) {
            LogManager.info(LOG_TAG, "No changed item. So, no data change");
        } else {
            if(policyItems.equalsIgnoreCase("*")) {
                LogManager.info(LOG_TAG,"* is present. So, any change return true");
                return true;
            }

            HashMap<String, Boolean> policyItemsMap = new HashMap<String, Boolean>();
            policyItemsMap = DataUtils2.stringToBooleanMap(policyItems, "\\|");

            if (policyItemsMap == null || policyItemsMap.isEmpty()) {
                LogManager.info(LOG_TAG, "Unable to parse policy items : " + policyItems);
            } else {
                if (DataUtils2.containsAnyKey(policyItemsMap, changedItems)) {
                    isPolicyItemChanged = true;
                } else {
                    isPolicyItemChanged = false;
                }
            }
        }

        return isPolicyItemChanged;
    }


    private boolean isAppPolicyChanged(String appId, ArrayList<String> rootChangeCount, ArrayList<String> additionInfoChangeCount) {
        boolean isPolicyChanged = false;

        PolicyClient policyClient = getPolicyManager(false);
        PolicyResult policyResult = policyClient.getSerializedPolicy(appId, PolicyLookup.cacheThenServer);

        if (policyResult == null) {
            LogManager.info(LOG_TAG, "Failed to get policy for appid " + appId + ". So no context enroll immediate");
            return false;
        }

        PolicyData policyData = policyResult.getPolicyData();

        //1 Check if Root is enabled and root info modified 
        boolean isRootPolicyChanged = false;
        if (policyData.getParams().isRootEnabled()) {
            isRootPolicyChanged = isPolicyItemChanged(policyData.getParams().getRootItems(), rootChangeCount);
        }
        LogManager.info(LOG_TAG, "Root change is :" + isRootPolicyChanged);

        if (isRootPolicyChanged) {
            isPolicyChanged = true;
        } else {
            //2 Check if additionalInfoEnabled and additionalinfo modified 
            boolean isAdditionalPolicyChanged = false;
            if (policyData.getParams().isAdditionalInfoEnabled()) {
                isAdditionalPolicyChanged = isPolicyItemChanged(policyData.getParams().getAdditionalInfoItems(), additionInfoChangeCount);
            }
            LogManager.info(LOG_TAG, "AdditionalInfoChange is : " + isAdditionalPolicyChanged);

            if (isAdditionalPolicyChanged) {
                isPolicyChanged = true;
            }
        }

        return isPolicyChanged;
    }

    /**
     * Notify scheduler which in turn will trigger upload. Also adjusted delay based on policy values (either regular/immediate).
     * @param isImmediate - true if the immediate delay is to be used, false for the regular delay
     * @return - true if task was notified. false if task was not notified ie. scheduler was not available
     */
    private boolean scheduleUpload(boolean isImmediate){
        boolean notifiedTask = true;

        //get scheduler handle and schedule next run of task after updating delay
        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        if(scheduler==null){
            LogManager.info(LOG_TAG, "Scheduler is not available for this.");
            return false;
        }

        //To read data from core policy, create base component with required module name and component name 
        BaseComponent baseComp = new BaseComponent();
        baseComp.setModuleName("policy");
        baseComp.setComponentName("core");

        //initialize ContextEnroll policy manager to read policy values from core appid 
        PolicyClient policyClient = getPolicyManager(true);
        policyClient.setParent(baseComp);
        PolicyResult policyResult = policyClient.getSerializedPolicy("", PolicyLookup.cacheThenServer);

        if(policyResult!=null && policyResult.getPolicyData()!=null){
            PolicyData policyData = policyResult.getPolicyData();

            if(isImmediate){
                long delayToSet = policyData.getParams().getImmediateDelay() > 0 ? (long)policyData.getParams().getImmediateDelay() : immediateDelaySeconds; //for immediate
                EnrollmentDataUploadTask task = (EnrollmentDataUploadTask)scheduler.getTask(ETaskType.ENROLLMENT_DATA_UPLOAD_TASK);
                if(task==null)
                    return false;

                task.setManualFrequency(delayToSet);  //set the new delay for startup sycn/upload task
            }else{//not immediate upload - regular
                long delayToSet = policyData.getParams().getRegularDelay() > 0 ? (long)policyData.getParams().getRegularDelay() : regularDelaySeconds; //for regular
                EnrollmentDataUploadTask task = (EnrollmentDataUploadTask)scheduler.getTask(ETaskType.ENROLLMENT_DATA_UPLOAD_TASK);
                if(task==null)
                    return false;

                task.setManualFrequency(delayToSet);  //set the new delay for startup sycn/upload task
            }

        }


        Intent intent = new Intent(context, CspScheduledTaskManager.class);

        //Notify the scheduler so that the upload task is run with its current delay.
        TaskScheduler.getInstance(context).onAlarmIntent(context, intent);

        return notifiedTask;
    }

    private HashMap<String, String> buildEnrollmentParams(){
        boolean isImmediateFlag = true;

        HashMap<String, String> enrollParams = new HashMap<String, String>();
        String[] configParams ={
                "dbsetup_time", 
                "dbupgrade_time"};

        //add params which are not empty to the input enrollment param 
        CdcPropertyStore propertyStore = new CdcPropertyStore(context);
        for(int i = 0; i< configParams.length; i++) {
            String curParam = configParams[i];
            String curParamVal = propertyStore.getProperty(curParam);

            if(curParamVal!=null && !curParamVal.isEmpty())
                enrollParams.put(curParam, curParamVal);
        }

        //add the params which are calculated in code (ie. not coming from config file)
        String lastUploadTime = propertyStore.getProperty("g_contextEnrollUploadedTime");
        long lastuploadedTime = 0;
        try {
            lastuploadedTime = Long.parseLong(lastUploadTime);
        } catch (NumberFormatException ex) {
            LogManager.info(LOG_TAG, "NumberFormatException while parsing uploadedTime in forceSync. Setting to 0");
            lastuploadedTime = 0;
            lastUploadTime = "";
        }

        if (lastuploadedTime > 0)
            isImmediateFlag = false;


        enrollParams.put("is_enrolled", isImmediateFlag? "false" : "true");

        String userInfoMod = propertyStore.getProperty("g_userinfochangedTime");
        long lastUserInfoMod = 0;
        try {
            lastUserInfoMod = Long.parseLong(userInfoMod);
        } catch (NumberFormatException ex) {
            LogManager.info(LOG_TAG, "NumberFormatException while parsing userInfoModifiedTime in forceSync. Setting to 0");
            lastUserInfoMod = 0;
            userInfoMod = "0";
        }

        boolean isUserInfoChange = false;
        if(lastUserInfoMod > 0 && lastUserInfoMod > lastuploadedTime) {
            isUserInfoChange = true;        	
        }

        enrollParams.put("userinfo_modified", isUserInfoChange? "true" : "false");

        LogManager.info(LOG_TAG, "lastuploadedTime : " + lastUploadTime + ", isFirstContext: " + !isImmediateFlag + ", lastUserInfoMod : " + userInfoMod + " isUserInfoChange : " + isUserInfoChange);

        return enrollParams;
    }

    public ErrorDetails getLastError()
    {
        return lastError;
    }

    PolicyClient getPolicyManager(boolean isCacheOnlyUse){
        return new PolicyClient(context, isCacheOnlyUse); //set policy manager
    }


    /**
     * enrollWithTrigger - will enroll for context enroll request based on the trigger flag
     * We will pass trigger flag and the local stats info that is persisted in property store.
     * @param  triggerFlag - trigger flag value
     * @throws CspGeneralException 
     */
    public void enrollWithTrigger(String triggerFlag) throws CspGeneralException
    {
        //get the lock
        syncLock.lock();
        try {
            HashMap<String, String> enrollParams = buildEnrollmentParams();
            enrollParams.put("trigger_Flag", triggerFlag);

            CdcPropertyStore propertyStore = new CdcPropertyStore(context); 
            ContextEnrollment enroll = createEnrollClient();
            enroll.setExtraParams(enrollParams);

            if (!enroll.doEnroll2())
            {
                lastError = enroll.getLastError();
                if ( lastError != null &&  lastError.getErrorType() == CspErrorType.NETWORK )  {
                    //On a network error, the failure is reported to upper layers as an exception.	
                    LogManager.error(LOG_TAG, "context enrollment failed due to Network Error");
                    throw new CspGeneralException("Network Error", "Network Error"); //throw to upper layer 
                }

                //failed due to some other error
                LogManager.error(LOG_TAG, "context enrollment failed");
                throw new CspGeneralException("context enrollment failed", "context enrollment failed");  //throw to upper layer
            } 

            propertyStore.setProperty("g_contextEnrollUploadedTime", String.valueOf(DeviceUtils.getUnixTimeSeconds()));
        }
        finally {
            //unlock
            syncLock.unlock();
        }
    }

    /**
     * Enroll a network with CSP. The network value is given as input. If the given network was already received in the past, then context enrollment is not sent again for the same network. 
     *
     * @param networkInfo NetworkInfo type object that represent an CSP enrolment network
     * @return boolean returns true if the network was enrolled successfully
     **/
    public boolean enrollNetwork(NetworkInfo2 networkInfo) 
    {
        boolean result = true;

        if( networkInfo.getType().getValue() == NetworkType.UNKNOWN.getValue() ) //invalid network type
        {
            LogManager.info(LOG_TAG, "Invalid network type passed ");
            return false;
        }

        //check if already enrolled the foe this network by persisted store of networkIno,
        //load persisted networks and get this network info from store if present
        NetworkInfoStore networkStore = getNetworkStore();
        HashMap<String, NetworkInfo2> networks = networkStore.loadNetworks();
        NetworkInfo2 persistedNetInfo = networks.get(networkInfo.toCsv());

        if( persistedNetInfo != null )
        {
            LogManager.info(LOG_TAG, String.format("Already enrolled for this network %s", networkInfo.toCsv()));
            //Update the tag for this network from persisted value
            networkInfo.setTag( persistedNetInfo.getTag() ); 

            //now, check if the last seen has been updated for this network
            boolean needUpdate = false;
            networkInfo.setLabel( persistedNetInfo.getLabel() );
            if( networkInfo.getLabel() == null || networkInfo.getLabel().isEmpty() ) //if last seen not present , then we need to do update
                needUpdate = true;
            else //otherwise, update should be done based on how much time ago the last seen value was from current time
            {
                long lastSeen = Long.parseLong( networkInfo.getLabel() );
                long currentSystemTimeInSec = DeviceUtils.getUnixTimeSeconds();

                if ( (currentSystemTimeInSec - lastSeen ) < recentSeenWindowSeconds  )  //network was already recently seen and enrolled. So, no need to update for last seen again
                {
                    LogManager.info(LOG_TAG, "No need to update last seen time because last updated within 15 minutes");
                    needUpdate = false;             
                }
                else  //otherwise, the network was enrolled recently, but the last seen has not been updated for  sometime. so, we need to update the last seen now
                    needUpdate = true;
            }


            if( needUpdate ) //update the last seen of this network in store
            {
                networkInfo.setLabel( String.valueOf(DeviceUtils.getUnixTimeSeconds()) ); //set updated last seen to current time
                networkStore.storeNetwork(networkInfo);    
            }

            return result;    
        }

        //notify context manager of this network
        //set the global store param - g_contextEnrollModifiedTime with current time, as we are about to call context enroll manager and supply appropriate params
        CdcPropertyStore propertyStore = new CdcPropertyStore(context); 
        propertyStore.setProperty("g_contextEnrollModifiedTime", String.valueOf(DeviceUtils.getUnixTimeSeconds()));

        try
        {
            enrollWithTrigger(ContextEnrollmentTriggerFlag.NETWORK.getValue()); //We will enroll with context enroll network trigger flag

            //successfully enrolled, so add network to persisted store now
            LogManager.info(LOG_TAG, "context enroll is successfull.Updating network store");
            result = networkStore.storeNetwork(networkInfo);

        }
        catch ( Exception e)
        {
            LogManager.error(LOG_TAG, "failed enrolling device : " + e.getMessage());
            LogManager.error(LOG_TAG, "checkAndSync() passed but failed during storing network info ");

            result = false;
        }


        return result;

    }





    /**
     * updateAppStatus() is used by ContextManager and user of contextsdk
     * This will append data to contextEnroll requiest which will be send to context engine
     * This will send the latest status of the app.   
     * @param appId - apps appId
     * @param appStatus - Apps latest status - installed/running/background/uninstalled  
     * @return true if the status is unchanged or the upload was scheduled, false otherwise
     */

    public boolean updateAppStatus(String appId , String appStatus)
    {
        boolean result = true;
        if(appId == null || appId.isEmpty())
        {
            LogManager.error(LOG_TAG, "appid empty");
            return false;
        }
        /** @check_1 If appid is core appid , then return*/
        if(new CoreAppIdChecker().isCoreAppId(appId))
        {   
            LogManager.info(LOG_TAG, "appid is core appid- No update app status required: " + appId);
            return false;
        }  

        // Step 2: Check if latest app status is same as persisted. Exit if same status
        AppStateStore appStateStore = new AppStateStore(context);
        String persistentAppstatus = appStateStore.getState(appId);

        if(persistentAppstatus!= null && !persistentAppstatus.isEmpty())
        {
            if(persistentAppstatus.compareTo(appStatus) == 0){
                LogManager.info(LOG_TAG, String.format("Last seen state same as current state appid:%s state:%s", appId , appStatus));
                return true;
            }
        }

        //Step 3: Persist the status info in appstateStore
        result = appStateStore.storeState(appId, appStatus);

        // We should proceed with context notification only if data persisted 
        if(!result)
        {
            LogManager.error(LOG_TAG, "Store failed during Uninstallation of " + appId );
            return false;
        }

        //Step 4: Ask context manager for uploading immediately.
        // Update the modified time, uploadtime will be udpated. 
        CdcPropertyStore propertyStore = new CdcPropertyStore(context); 
        propertyStore.setProperty("g_contextEnrollModifiedTime", String.valueOf(DeviceUtils.getUnixTimeSeconds()));

        //for app status change, update the context flag with app status
        EnrollmentDataUploadTask task = (EnrollmentDataUploadTask)TaskScheduler.getInstance(context).getTask(ETaskType.ENROLLMENT_DATA_UPLOAD_TASK);  //get the upload task 
        if(task == null) //no upload task means the scheduler is not available
            return false;
        task.setContextFlag(ContextEnrollmentTriggerFlag.APPSTATUS.getValue()); 

        LogManager.info(LOG_TAG, "Notifying scheduler as app status has changed");
        boolean firedTask = scheduleUpload(true);
        if(!firedTask)  {//this means scheduler was not available
            LogManager.info(LOG_TAG,"Scheduler is not available . So hit server directly");
            result = false;
        }
        return result; //1 Success. 0 Failed because schdular not available
    }

    /**
     * This method sets the information specific to an app.
     * 
     * @param appId The application id for which the enrolment data is provided
     * @param data A JSON formatted raw data of the latest enrollment data for the app
     * @param reset If true, indicates that the current app data must be replaced with new contents. If false, the data contents are only merged with the existing info.
     * 
     * @return boolean Returns true if the data was processed, false if it could not be loaded or validated, or the scheduler has no upload task to notify.
     **/


    public boolean setEnrollmentData(String appId, String data, boolean reset )
    {
        boolean result = true;

        //1: Validate inputs
        //validate appid length is ok
        if(!DatabaseSetup.isValidLength(appId))
            return false;

        //2: Load passed data
        EnrollmentDataSerializer enrollmentData = new EnrollmentDataSerializer();
        if(!enrollmentData.load(data)){
            LogManager.error(LOG_TAG, "Failed to load enrollment data passed to SetEnrollmentData");
            return false;   
        }

        boolean isRootChange = false, isUserInfoChange = false;
        String curTime = String.valueOf(DeviceUtils.getUnixTimeSeconds());

        //get property store handle
        CdcPropertyStore propertyStore = new CdcPropertyStore(context); 

        //get enrollment data store handle
        EnrollmentDataStore enrollmentStore = getEnrollmentDataStore();

        //fetch data from enrollment store corresponding to the app id from db
        String storedAppItem = enrollmentStore.getData(appId);

        //whether the enrollment data is to be written and the scheduler notified
        boolean shouldWrite = true;

        /**
         * CASE 1: - first time enroll, just add and send
         * Stored item was not available, so passed item is the latest
         * So, add passed data to properties store and local and notify context manager
         */
        if( storedAppItem == null || storedAppItem.isEmpty() ){
            isRootChange = true;

            if(enrollmentData.getUserInfo().getValues() != null && !enrollmentData.getUserInfo().getValues().isEmpty())
                isUserInfoChange = true;
        }
        else{
            /* Compare passed item with the stored item:
             * a. Load stored enrollmentItem from persistent store
             * b. Merge root info and user info, tracking the changed keys
             * c. When not resetting, apply the merged values on the passed item
             */
            //get last stored item..last as in prior to the call to setEnrollmentData
            EnrollmentDataSerializer storedItem = getEnrollmentDataSerializer();

            if(!storedItem.load(storedAppItem)){
                LogManager.info(LOG_TAG, "Failed to load enrollment data cached in DB");
                return false;   
            }

            LogManager.info(LOG_TAG, "Going to find changed items");

            //store the change count returned by mergeMapsTrackingChange..
            ArrayList<String> changedRootCount = new ArrayList<String>();
            //merge passed root items over the stored ones
            HashMap <String, String> updatedRootItems = DataUtils2.mergeMapsTrackingChanges(storedItem.getParams(), enrollmentData.getParams(), true, changedRootCount);
            LogManager.info(LOG_TAG, "Root Changed Count : " + changedRootCount.size());

            //Added for detecting additional info change

            //store the change count returned by mergeMapsTrackingChange..
            ArrayList<String> changedAdditionalInfoCount = new ArrayList<String>();
            //merge passed user info items over the stored ones
            HashMap <String, String> updatedUserInfoItems = DataUtils2.mergeMapsTrackingChanges(storedItem.getUserInfo().getValues(), enrollmentData.getUserInfo().getValues(), true, changedAdditionalInfoCount);
            LogManager.info(LOG_TAG, "Additional Info change count : " + changedAdditionalInfoCount.size());

            if(changedRootCount.contains("lastmodifiedtime"))
                changedRootCount.remove("lastmodifiedtime");

            //change original passed item only when not reset
            if(!reset) //reset true replaces existing with passed. false will merge.
            {
                //Add modified map of root items to passed item
                enrollmentData.setParams(updatedRootItems); //overwrite old root info by merged one..having ifnew items or updated ones.
                enrollmentData.getUserInfo().setValues(updatedUserInfoItems);

                //see if anything changed at all. If not then nothing is written
                shouldWrite = changedRootCount.size() > 0 || changedAdditionalInfoCount.size() > 0;

                String updatedStoreItem = enrollmentData.toJson();
                LogManager.info(LOG_TAG, "Final Merged Item : " + updatedStoreItem);
            }

            //Check if changed Items have any of the item that is part of policy..code 
            //Case 1: If Root is enabled then . changed items should come from the enrollment data that is to be stored 
            //Case 2 : if additional enabled and items are part of aditon info then send immediate else send regular upload.
            //Case 3 : If above two cases fail then dont send for enrollment.. just wait for regular enrollment

            //check app policy is changed based on both root info and additionalinfo.
            isRootChange = isAppPolicyChanged(appId, changedRootCount, changedAdditionalInfoCount);

            //For both userinfo and root info change update time.
            isUserInfoChange = (changedAdditionalInfoCount != null && !changedAdditionalInfoCount.isEmpty()) ? true: false;
        }

        //CASE 2:
        //Write the enrollment data and notify the scheduler
        if(shouldWrite)
        {
            //write updated value of enrollment data item in local store
            //we added "lastmodifiedtime" to current time in JSON string
            String currentTime = String.valueOf(DeviceUtils.getUnixTimeSeconds());
            enrollmentData.putParam("lastmodifiedtime", currentTime);

            //write the modified item to the local store
            enrollmentStore.put(appId, enrollmentData.toJson(), reset);

            //also write to global store as "g_contextEnrollModifiedTime"
            propertyStore.setProperty("g_contextEnrollModifiedTime", curTime); //write update time 
            LogManager.info(LOG_TAG, "Replace existing shouldNotify = " + isRootChange + "storedData =" + storedAppItem + "passedData = " + data);

            //Set time for userInfo change
            if( isUserInfoChange )
            {
                propertyStore.setProperty("g_userinfochangedTime", curTime); 
                LogManager.info(LOG_TAG, "UserInfo changed time : " + curTime);
            }

            //notify context manager enrollment params are changed
        	EnrollmentDataUploadTask task = getUploadTask();   		//get the upload task
            if(task == null) //no upload task means the scheduler is not available
                return false;

            if(isRootChange)
                task.setContextFlag(ContextEnrollmentTriggerFlag.ENROLL_IMMEDIATE.getValue()); //for params change, update default flag with paramschange
            else//check if already there is some flag set
            {
                String existingFlagVal = task.getContextFlag();
                if(existingFlagVal == null || existingFlagVal.isEmpty()) //however, for userinfo change, update default flag with userinfo change only if value not already set
                    task.setContextFlag(ContextEnrollmentTriggerFlag.ENROLL_REGULAR.getValue());
            }

        	LogManager.info(LOG_TAG, "Notifying scheduler enrollment params  change flag= " + isRootChange);
            scheduleUpload(isRootChange);   //notify scheduler to schedule next run of the upload task, isRootChange indicates whether immediate delay is to be fetched or regular delay
        }
        else
        {
            //no changed item ,do not update properties and do not notify
            LogManager.info(LOG_TAG, "No Change detected to write . So exiting");
        }
        return result;
    }

    NetworkInfoStore getNetworkStore()
    {
        return new NetworkInfoStore(context);
    }

    EnrollmentDataStore getEnrollmentDataStore()
    {
        return new EnrollmentDataStore(context);
    }

    EnrollmentDataSerializer getEnrollmentDataSerializer()
    {
        return new EnrollmentDataSerializer();
    }

	/**
	 * Get upload task which will be used for updating task context flag.
	 * @return upload task instance
	 */
    EnrollmentDataUploadTask getUploadTask()
    {
    	return (EnrollmentDataUploadTask)TaskScheduler.getInstance(context).getTask(ETaskType.ENROLLMENT_DATA_UPLOAD_TASK); //get the upload task
    }

    ContextEnrollment createEnrollClient()
    {
        return new ContextEnrollment(context);
    }

}
