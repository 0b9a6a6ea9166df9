package com.zenrivio.csp.internal.base.enrollment.context;

import android.content.Context;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;

import com.zenrivio.csp.internal.base.enrollment.CspEnrollStatus;
import com.zenrivio.csp.internal.base.enrollment.basic.BasicEnrollment;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.errorexception.NetworkErrorFactory;
import com.zenrivio.csp.internal.base.eventcache.EventIdentity;
import com.zenrivio.csp.internal.base.eventcache.EventListener;
import com.zenrivio.csp.internal.base.eventcache.EventPacket;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.json2.JsonLookup;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.policy.PolicyStore;
import com.zenrivio.csp.internal.base.request.AppStateStore;
import com.zenrivio.csp.internal.base.request.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.base.request.ServiceInfo;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sends the consolidated context data of all known apps to the context enrollment server.
 */

public class ContextEnrollment extends BaseComponent
{

    private static final String logTag = ContextEnrollment.class.getSimpleName();
    private static final ReentrantLock enrollLock = new ReentrantLock(true);
    private Context context;
    private HashMap<String, String> extraParams;
    private String appId;
    private ErrorDetails lastError;
    private final String featureStatusKey = "policy_general_settings.feature_status";
     
    private HashMap<String, String> featureStatuses;
    
    /**
     * Instantiates a new context enrollment for the SDK app id.
     *
     * @param context             The application context
     */
    public ContextEnrollment(Context context)
    {
        this(context, "e4924ad0-c513-11e3-be43-ef8523d0c858");
    }

    /**
     * Instantiates a new context enrollment for the given appId.
     *
     * @param context             The parent context
     * @param appId               The appId to run the request for.
     */
    public ContextEnrollment(Context context, String appId) {
        this.context = context;

        // A null or empty appId falls back to the SDK app id.
        if (appId != null && !appId.isEmpty()) {
            this.appId = appId;
        } else {
            this.appId = "e4924ad0-c513-11e3-be43-ef8523d0c858";
        }
        
        moduleName="contextenroll";
        
        featureStatuses = new HashMap<>();
        
       
    }

    /**
     * Build the actual payload for the device.
     *
     * @param clientId The clientId for the payload.
     * @return the serialized payload, or an empty string if no settings are available.
     */
    private String buildContextPayload(String clientId) {
        ContextEnrollRequest request = new ContextEnrollRequest();
        EnrollmentInfo enrollmentInfo = new EnrollmentInfo();

        HashMap<String, String> params = loadSettings();

        
        //Adding software id to params
        params = addSoftwareId(params);
        // An empty result tells doEnroll2 to abort without posting.
        if (params == null || params.isEmpty())
            return "";
        
        params.put("network_id", DeviceUtils.getNetworkState(context).getNetworkId());
        
        params.put("uploadtime", String.valueOf(DeviceUtils.getUnixTimeSeconds()));
        

        //
        // Load the feature statuses; the one of the SDK app id is passed on
        // as a top level element.
        //
        loadFeatureStatuses();
        
        // The SDK app id's status goes at the top level; addMissingFeatures skips it for the same
        // reason.
        enrollmentInfo.setFeatureStatus(
                featureStatuses.containsKey("e4924ad0-c513-11e3-be43-ef8523d0c858") ? featureStatuses.get("e4924ad0-c513-11e3-be43-ef8523d0c858") : ""); 
        
        enrollmentInfo.setClientId(clientId);
        enrollmentInfo.setApplicationId(appId);
        enrollmentInfo.setSdkVersion(DatabaseSetup.getVersionName());
        enrollmentInfo.setExtras(params);
        request.setEnrollRequest(enrollmentInfo);

        // Order matters. fillPolicies creates the apps list that the next two calls read. Those
        // calls only add app ids not yet present, so enrollment data wins over state-only entries,
        // and those win over feature-only entries.
        fillPolicies(request);
        addMissingPolicies(request);
        
        addMissingFeatures(request);
        
        return request.toJson();
    }

    private void loadFeatureStatuses() {

        ArrayList<String> allAppIds = new PolicyStore(context).getAllAppIds();
        // Rebuilt on every payload, so apps no longer in the policy store drop out.
        featureStatuses.clear();
        if(allAppIds != null) {
            for(String appId : allAppIds) {
                
                // These two app ids never get a feature status.
                if(appId.equalsIgnoreCase("d2a94b5c-2ddd-4917-b9ab-c4c01fcc4a43") || appId.equalsIgnoreCase("MDC")){ continue;}
         
                // Cache first, then server, so one payload may make a network call per app.
                PolicyResult policyResult = new PolicyClient(context, true).getPolicy(appId, PolicyLookup.cacheThenServer);
                if (policyResult == null) {
                    LogManager.info(logTag, "Could not fetch policy for appid: "+appId);
                    continue;
                }
                JsonLookup jLookup = new JsonLookup(policyResult.getRawPolicy(), "json");
                if (!jLookup.isJsonValue(policyResult.getRawPolicy())) {
                    LogManager.error(logTag, "Failed to set policy for lookup");
                    continue;
                }
                String featureStatus = ""; 
                try {
                    featureStatus = jLookup.getRequiredString(featureStatusKey);
                } catch (CspGeneralException ex) {
                    LogManager.error(logTag, "Failed to get value for key "+featureStatusKey+" from policy for appid "+appId+". Key may not be present");
                    continue;
                }
                LogManager.info(logTag,  "The value for key "+featureStatusKey+"for AppId "+appId +" is : "+featureStatus);
                
                
                // Only the feature names from the comma list are used. Each name is looked up as
                // policy_general_settings.<name>. Example: feature_status "scan,vpn" with scan="1"
                // and vpn="0" gives "scan|1,vpn|0". Names whose lookup fails are left out, and the
                // entry order follows the map's key order.
                HashMap<String, Boolean> map = DataUtils2.stringToBooleanMap(featureStatus, ",");
                
                String finalFeatureStatusString = "";
                for(String key : map.keySet()) {
                    
                    String fullLookupKey = "policy_general_settings."+key;
                    String featureValue = "";
                    try {
                    featureValue = jLookup.getRequiredString(fullLookupKey);
                    } catch (CspGeneralException ex) {
                        LogManager.error(logTag, "Failed to get value for key "+fullLookupKey+"%s from policy for appid "+appId+". Key may not be present");
                        continue;
                    }
                    finalFeatureStatusString += key+"|"+featureValue+",";
                    LogManager.info(logTag,  "The value for key "+featureStatusKey+" for appid "+appId+" is: "+featureValue);
                }
                
                // Drops the trailing comma added after the last entry.
                if(!finalFeatureStatusString.isEmpty()) {
                    finalFeatureStatusString = finalFeatureStatusString
                            .substring(0, finalFeatureStatusString.length()-1);
                }
                
                // Stored even when empty, so an app whose features all failed lookup still gets an
                // entry.
                featureStatuses.put(appId, finalFeatureStatusString);
            }
        }
    }
    
    
    private HashMap<String, String> addSoftwareId(HashMap<String, String> params){
         if (params == null) {
              params = new HashMap<String,String>();
         }
         
     
        // The hashed device id is set before extraParams are merged in.
        params.put("sw_id", DeviceUtils.getHashedDeviceId(context));
        
        if (extraParams != null && !extraParams.isEmpty()) {
            params = DataUtils2.mergeMaps(params, extraParams); 
        }
            
         return params;
    }
    /**
     * Post the server response back so that it can be available in the callback function in the event listener.
     *
     * @param data the response data received from the server.
     */
    private void postCallback(String data) {
        EventListener evtListener = CspManager.getRegistry();
        if (evtListener == null) {
            LogManager.error(logTag, "event dispatcher was null in postDataForCallback");
            return;
        }
        LogManager.info(logTag, "posting context upload callback");

        EventIdentity evtId = new EventIdentity();
        evtId.setCategory("core");
        evtId.setEventId("contextdata");
        evtId.setEventAppId("");
        EventPacket evtPacket = new EventPacket();
        evtPacket.setData(data);
        evtPacket.setIdentity(evtId);
        evtPacket.setIntentFilter("v1");
        // Delivered synchronously with category "core", event id "contextdata" and an empty event
        // app id.
        evtListener.handlePacket(evtPacket);
    }

    /**
     * Resolve the device id from the existing enrollment info and trigger a registration if the device is offline.
     *
     * @return the client id.
     */
    private String resolveDeviceId() {
        BasicEnrollment basic = createRegistrar();
        basic.setParent(this);
        com.zenrivio.csp.internal.base.enrollment.EnrollmentInfo enrollData = basic.getCspEnrollInfo();
        if (enrollData == null) {
            LogManager.error(logTag, "deviceid empty.so no context upload.");
            return null;
        }

        // An offline status starts a fresh registration, but its result is discarded. The client
        // id returned still comes from the first lookup.
        if (enrollData.getStatus() != null && enrollData.getStatus().equalsIgnoreCase(CspEnrollStatus.OFFLINE.getValue())) {
            LogManager.info(logTag, "deviceid is offline now.so trying to register it now.");
            BasicEnrollment newBasic = new BasicEnrollment(context);
            newBasic.setParent(this);
            newBasic.getCspEnrollInfo();
        }

        return enrollData.getToken().getClientId();
    }

    /**
     * Add the stored enrollment data of each app, with its app state and feature status, to the payload.
     *
     * @param request The partially constructed payload
     */
    void fillPolicies(ContextEnrollRequest request) {
        HashMap<String, String> allKeyTypes = loadPolicyMap();
        UserInfo globalKeyTypes;

        HashMap<String, EnrollmentPayload> apps = new HashMap<String, EnrollmentPayload>();
        HashMap<String, String> globalKeys = new HashMap<String, String>();
        // Each app's user key types are also merged into one global map. An app later in iteration
        // order overwrites the same key, and HashMap order is not fixed.
        for (String keys : allKeyTypes.keySet()) {
            EnrollmentDataSerializer enrollSerializer = new EnrollmentDataSerializer();
            enrollSerializer.load(allKeyTypes.get(keys));
            for (String globalKey : enrollSerializer.getUserInfo().getValues().keySet()) {
                globalKeys.put(globalKey, enrollSerializer.getUserInfo().getValues().get(globalKey));
            }

            EnrollmentPayload enrollPayload = new EnrollmentPayload();
            ProtectionPayload proPayload = new ProtectionPayload();
            proPayload.setExtras(enrollSerializer.getParams());
            UserInfo keyTypes = new UserInfo();
            keyTypes.setValues(enrollSerializer.getUserInfo().getValues());
            proPayload.setKeyTypes(keyTypes);

            SdkPayload sdkPayload = new SdkPayload();
            // The app state is read per app id from the app state store.
            String appState = new AppStateStore(context).getState(keys);
            sdkPayload.setAppStatus(appState);
            
            sdkPayload.setFeatureStatus(featureStatuses.containsKey(keys) ? featureStatuses.get(keys) : "");
            enrollPayload.setProtectionPayload(proPayload);
            enrollPayload.setSdkPayload(sdkPayload);
            
            
            apps.put(keys, enrollPayload);
        }
        globalKeyTypes = new UserInfo();
        globalKeyTypes.setValues(globalKeys);
        request.setKeyTypes(globalKeyTypes);

        AppsList appList = new AppsList();
        appList.setApps(apps);

        request.setApps(appList);
    }

    /**
     * Add the custom params for special needs
     *
     * @param params The params to add as a wrapper for the custom info
     */
    public void setExtraParams(HashMap<String, String> params) {
        extraParams = params;
    }

    /**
     * Actually does the enrollment.
     *
     * @return true, if successful
     */
    public boolean doEnroll2() {
        LogManager.info(logTag, "doEnroll()");
        ServiceDiscoveryClient discoveryClient = createPolicyRequest();
        discoveryClient.setParent(this);
        // The URL lookup always uses the SDK app id, whatever appId this instance was built with.
        ServiceInfo serviceInfo = discoveryClient.getServerUrl("e4924ad0-c513-11e3-be43-ef8523d0c858", "get", ServerNames.SERVER_CONTEXT_ENROLLMENT.toString());
        if (serviceInfo == null) {
            LogManager.error(logTag, "Unable to get Context Enrollment URL's");
            return false;
        }
        // Resolved before taking the lock, because this may trigger a registration.
        String clientId = resolveDeviceId();
        if (clientId == null || clientId.isEmpty()) {
            LogManager.error(logTag, "clientid is null or empty - with out which we cannot do anything");
            return false;
        }

        boolean retVal = false;
        try {
            // Static and fair, so payload building and upload run one at a time across all
            // instances, in arrival order.
            enrollLock.lock();
            String payload = buildContextPayload(clientId);
            if (payload == null || payload.isEmpty()) {
                LogManager.error(logTag, "clientid is null or empty - with out which we cannot do anything");
                return false;
            }

            // Primary first, then secondary. Null, empty, or the literal "null" are skipped, and
            // the first post that does not throw ends the loop.
            ArrayList<String> urlsList = new ArrayList<String>();
            urlsList.add(serviceInfo.getPrimaryUrl());
            urlsList.add(serviceInfo.getSecondaryUrl());
            for (String url : urlsList) {
                if (url == null || url.isEmpty() || url.compareToIgnoreCase("null") == 0) {
                    continue;
                }
                CspHttpClient client = createHttpClient();
                client.setParent(this);
                try {
                    // Only the local copy gets the path appended, so the second URL is not
                    // affected.
                    url += "/SyncContext";

                    client.post(url, payload, "application/json", "e4924ad0-c513-11e3-be43-ef8523d0c858");
                    // The server's response body is forwarded to the event listener before the
                    // upload counts as successful.
                    postCallback(client.getResponse().getStatusMessage());

                    LogManager.info(logTag, "context enroll successfull");
                    retVal = true;
                    break;
                } catch (Exception e) {
                    LogManager.error(logTag, "Exception in doEnroll while httpClient call :" + e.getMessage());
                    // Only failures set lastError; a later success leaves the previous error in
                    // place.
                    lastError = NetworkErrorFactory.fromNetworkResponse(client.getResponse(), appId, ServerNames.SERVER_CONTEXT_ENROLLMENT.toString());
                }
            }
        } catch (Exception e) {
            LogManager.error(logTag, "Exception in doEnroll:" + e.getMessage());
        } finally {
            enrollLock.unlock();
        }
        // False when no URL was usable or every post threw.
        return retVal;
    }

    /**
     * Return the error from the previous run.
     *
     * @return the error details
     */
    public ErrorDetails getLastError()
    {
        return lastError;
    }

    /**
     * Add the apps that have a stored app state but no enrollment data to the payload.
     *
     * @param request The context enrollment request that was constructed up to this point.
     */
    void addMissingPolicies(ContextEnrollRequest request) {


        // Apps with a stored state but no enrollment data get an SDK payload only, with no
        // protection payload.
        HashMap<String,String> states = new AppStateStore(context).getAllStates();
        HashMap<String, EnrollmentPayload> payloads = request.getApps().getApps();

        for(String appId : states.keySet()){
            if(!payloads.containsKey(appId)){
                EnrollmentPayload enrollPayload = new EnrollmentPayload();
                SdkPayload sdkPayload = new SdkPayload();
                sdkPayload.setAppStatus(states.get(appId));
                sdkPayload.setFeatureStatus(featureStatuses.containsKey(appId) ? featureStatuses.get(appId) : "");
                enrollPayload.setSdkPayload(sdkPayload);
                payloads.put(appId, enrollPayload);
            }

        }


        AppsList appList = request.getApps();
        appList.setApps(payloads);

        request.setApps(appList);

    }

    /**
     * Add the apps that only have a feature status, except the SDK app id, to the payload.
     *
     * @param request The context enrollment request that was constructed up to this point.
     */
    void addMissingFeatures(ContextEnrollRequest request) {

        HashMap<String, EnrollmentPayload> payloads = request.getApps().getApps();

        for(String appId : featureStatuses.keySet()) {
            // The SDK app id's status is already sent at the top level.
            if(appId.equalsIgnoreCase("e4924ad0-c513-11e3-be43-ef8523d0c858")){ continue; }
            if(!payloads.containsKey(appId)) {
                EnrollmentPayload enrollPayload = new EnrollmentPayload();
                SdkPayload sdkPayload = new SdkPayload();
                sdkPayload.setFeatureStatus(featureStatuses.containsKey(appId) ? featureStatuses.get(appId) : "" );
                enrollPayload.setSdkPayload(sdkPayload);
                payloads.put(appId, enrollPayload);
            }
        }

        AppsList appList = request.getApps();
        appList.setApps(payloads);
        request.setApps(appList);
    }

    /**
     * Creates the client used to look up the server urls.
     *
     * @return A new instance of the ServiceDiscoveryClient
     */
    ServiceDiscoveryClient createPolicyRequest() {
        return new ServiceDiscoveryClient(context);
    }


    /**
     * Creates the basic enrollment used to resolve the device id.
     *
     * @return a new BasicEnrollment for the SDK app id
     */
    BasicEnrollment createRegistrar() {
        return new BasicEnrollment(context, "e4924ad0-c513-11e3-be43-ef8523d0c858", true, false);
    }

    /**
     * Load the device settings for the current appId.
     *
     * @return the string, string map
     */
    HashMap<String, String> loadSettings() {
        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector();
        return deviceInfoCollector.collectParams(context, appId);
    }

    /**
     * Load the serialized enrollment data of all apps, keyed by app id.
     *
     * @return the string, string mapped serialized data
     */
    HashMap<String, String> loadPolicyMap() {
        return new EnrollmentDataStore(context).getAll();
    }

    /**
     * Instantiates a new http client for the context enrollment server.
     *
     * @return the cSP http client instance to use for this request.
     */
    CspHttpClient createHttpClient() {
        return new CspHttpClient(context, appId, ServerNames.SERVER_CONTEXT_ENROLLMENT.toString());
    }

}
