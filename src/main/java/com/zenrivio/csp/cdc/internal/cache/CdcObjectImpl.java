package com.zenrivio.csp.cdc.internal.cache;

import android.content.Context;

import com.zenrivio.csp.cdc.exception.CdcException;
import com.zenrivio.csp.cdc.internal.constants.ActionType;
import com.zenrivio.csp.cdc.internal.constants.DataStatus;
import com.zenrivio.csp.cdc.response.ClearResult;
import com.zenrivio.csp.cdc.response.DataResponse;
import com.zenrivio.csp.cdc.response.ListResult;
import com.zenrivio.csp.cdc.response.PutResult;
import com.zenrivio.csp.cdc.response.StoreResult;
import com.zenrivio.csp.cdc.response.UpdateResult;
import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.Telemetry;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.executor.ExecutorPool;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.http.HttpResponse2;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.request.AppConfig;
import com.zenrivio.csp.internal.base.request.SdResponse;
import com.zenrivio.csp.internal.base.request.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.base.request.ServiceInfo;
import com.zenrivio.csp.internal.constants.PolicyLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * Process-wide singleton behind the CDC cache API. Fetch times live only in memory and are keyed
 * by service name alone, so every app id using one service shares a single timer. Subscribers are
 * keyed by appId + svcName, joined with no separator.
 */
public class CdcObjectImpl extends BaseComponent{
    /**
     * Static, and recreated whenever the constructor runs. Background refreshes use this pool,
     * separate from the public async calls, so queued refreshes never take slots from API tasks.
     */
    private static ThreadPoolExecutor getDataExecutor = null;
    private static ThreadPoolExecutor moduleExecutor = null;
    /*
    The key is the service name and the value is the last fetch time in seconds.
     */
    private HashMap<String, Long> lastFetchTimes = new HashMap<String, Long>();
    private HashMap<String,String> subscribers = new HashMap<String,String>();

    private Context context = null;
    public static CdcObjectImpl instance = null;

    private CdcObjectImpl(Context context) {
        this.context = context;
        getDataExecutor = ExecutorPool.createPool(1, "GetDataAsync");
        moduleExecutor = ExecutorPool.createPool(10, "CDC Module");
        moduleName = "cdcapi";
        componentName = "cdc";
    }

    /**
     * Double-checked creation, locked on CspManager.class. Only the first caller's context is
     * kept; contexts passed on later calls are ignored.
     */
    public static CdcObjectImpl getInstance(Context context) {
        if (instance==null) {
            synchronized(CspManager.class)
            {
                if(instance==null)
                {
                    instance = new CdcObjectImpl(context);
                }
            }
        }
        return instance;
    }

    /**
     * Add async task to executor
     */
    private void submitTask(Runnable runnable) {
        // When the pool is null or shut down, the task is dropped and only logged. handleResult is
        // then never called, and the async methods still return true.
        if (moduleExecutor != null && !moduleExecutor.isShutdown()) {
            moduleExecutor.submit(runnable);
        } else {
            LogManager.error("McCDCObjectImpl", "Executor service is null or not started");
        }
    }

    /**
     * Returns true if no fetch was recorded for the service yet or the ttl has
     * elapsed since the last fetch.
     */
    private synchronized boolean isTtlExpired(String svcName, Long ttl) {

        boolean expired = false;
        Long last_ts = lastFetchTimes.get(svcName);
        if (last_ts == null) {
            LogManager.info("McCDCObjectImpl", "ttl not applied for first call. service :" + svcName);
            expired = true;
        } else {
            Long curr_ts = DeviceUtils.getUnixTimeSeconds();
            Long elapsed = curr_ts - last_ts;
            if (elapsed > ttl) {
                expired = true;
                LogManager.info("McCDCObjectImpl", "ttl expired for service :" + svcName);
            } else {
                LogManager.info("McCDCObjectImpl", String.format("ttl not expired, elapsed %d seconds for service '%s'.",
                        elapsed, svcName));
            }
        }
        return expired;
    }

    /**
     * This method will check if the passed keys exists in json
     * @param jsonData example {"k1":"v1","k2":"v2",...}
     * @param keyNames example {"k1","k2"}
     * @return true if all the keys exist in the json with non-empty values
     */
        private boolean hasRequiredKeys(String jsonData, String[] keyNames) {
        try {
            JSONObject json = new JSONObject(jsonData);
            ArrayList<String> foundKeys = new ArrayList<String>();
            /*
            Check is passed keyNames present in the JSON key.
            If yes, then add to elements found array.
            The loop exits when json has no more elements
             */
            Iterator<String> jsonKeys = json.keys();
            while (jsonKeys.hasNext()) {
                String key = jsonKeys.next();
                for (var name : keyNames) {
                    if (key.compareToIgnoreCase(name) == 0) {
                        foundKeys.add(key);
                        break;
                    }
                }
            }
            /*
            Check if the elements found array has all the passed elements.
             */
            if (keyNames.length == foundKeys.size()) {
                for (var keyName : foundKeys) {
                    // Values are removed from the local parse only; the stored init params are
                    // untouched.
                    Object val = json.remove(keyName);
                    String param = val.toString();
                    if (param == null || param.isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception ex) {
            LogManager.error("McCDCObjectImpl", "Exception in keyExists method :" + ex.getMessage());
        }
        return false;
    }
    /**
     * This method calls the CDC platform webservice over HTTP.
     *
     * @param svcType CDC service type
     * @return HTTP response from the web service
     * @throws CdcException if no endpoint is found or the request fails
     */
    private CdcWsResponse invokeWebService(String appId, String svcType, String initData) throws CdcException {
        String serviceEndpoint = null;
        CdcWsResponse response = null;

        ArrayList<String> endpoints = getServiceEndpoints(svcType);
        Iterator<String> uriIter = endpoints.iterator();
        if (uriIter.hasNext() == false) {
            String err = String.format("HTTP failed for service '%s'.", svcType);
            LogManager.error("McCDCObjectImpl", err);
            throw new CdcException(err, err);
        }
        serviceEndpoint = uriIter.next();

        try {
            CspHttpClient httpClient = new CspHttpClient(context, appId, svcType);
            httpClient.setParent(this);
            HttpResponse2 httpResponse = httpClient.post(serviceEndpoint, initData, "application/json",
                    "YOUR_CSP_APP_ID");
            response = new CdcWsResponse(this.context, httpResponse.getStatusMessage());
        } catch (Exception ex){
            String err = "Exception in invokeCDCWebService :" + ex.getMessage()+", for service :"+svcType;
            LogManager.error("McCDCObjectImpl", err);
            throw  new CdcException(err, err);
        }
        return response;
    }

    /**
     * This method updates the hashmap with last refresh service call time
     */
    private synchronized void setLastFetchTime(String svcName, Long ttl) {
        if (lastFetchTimes.containsKey(svcName)) {
            lastFetchTimes.remove(svcName);
        }
        lastFetchTimes.put(svcName, ttl);
    }

    /**
     * This method parses the JSON response and returns the app id is passed and valid
     */
    private String getAppId(String initParams) throws CdcException {
        String app_id = null;
        Telemetry telemetry = new Telemetry();
        try {
            telemetry.setEventContext("YOUR_CSP_APP_ID", componentName, moduleName, "McCDCObjectImpl.getAppId");
            try {
                JSONObject json_obj = new JSONObject(initParams);
                if (json_obj != null) {

                    Iterator<String> jsonKeys = json_obj.keys();
                    while (jsonKeys.hasNext()) {
                        String key = jsonKeys.next();

                        if (key.compareToIgnoreCase("appid") == 0) {
                            app_id = String.valueOf(json_obj.get(key));
                            app_id = app_id.trim();
                            break;
                        }
                    }
                }
            } catch (Exception jsonEx) {
                telemetry.trackError("invalid JSON or appid not found",new HashMap<String, String>());
                throw new CdcException("invalid JSON or appid not found", jsonEx.getMessage());
            }
            /* CDC appid */

            if (app_id == null || app_id.isEmpty() || app_id.length() > 64) {
                telemetry.trackError("appid too long or empty or null.",new HashMap<String, String>());
                throw new CdcException("appid too long or empty or null.", "appid too long or empty or null."
                );
            }
        } finally {
            //flush metrics
            telemetry.flush();
        }
        return app_id;
    }

    /**
     * This method will retrieve data asynchroniously if ttl is expired, and will notify
     * subscribed client about the new updated data.
     */
    private void fetchDataAsync(String appId, String svcName) {
        Telemetry telemetry = new Telemetry();
        try {
            telemetry.setEventContext(appId, componentName, moduleName, "McCDCObjectImpl.getDataAsync");

            LogManager.info("McCDCObjectImpl", String.format("fetching data for appid '%s' and service '%s' in background.",
                    appId, svcName));

            //load stored init data and ttl
            CdcStore _dataStore = new CdcStore(context);
            if (!_dataStore.load(appId, svcName) || _dataStore.getInitParams().isEmpty()) {
                telemetry.trackError(String.format("Initialize() not called or init_data empty for service '%s'.", svcName),
                        new HashMap<String, String>());
                return;
            }
            //check if ttl expired
            Long ttl  = _dataStore.getTtl();
            CdcWsResponse dataSvcResponse = null;
            // Checked again here because a task can be queued twice before the first one records
            // its fetch time. On the single background pool the second task then finds a fresh
            // timestamp and makes no REST call.
            boolean is_refreshed = isTtlExpired(_dataStore.getSvcName(),ttl);
            if(is_refreshed){
                dataSvcResponse = invokeWebService(appId, svcName, _dataStore.getInitParams());
            }else{
                LogManager.debug("McCDCObjectImpl","ttl not expired, no REST call");
                return;
            }

            //record the current time as the last fetch time
            Long current_ts = DeviceUtils.getUnixTimeSeconds();
            setLastFetchTime(svcName, current_ts);

            // The ttl comes from policy, while the refresh interval stored next comes from the
            // server response.
            _dataStore.setTtl(getRefreshInterval(svcName));
            _dataStore.setRefreshInterval(dataSvcResponse.getRefreshInterval());
            dataSvcResponse.setStatus(DataStatus.DATA_STATUS_FRESH.toString());
            _dataStore.setSvcData(dataSvcResponse.getBody());
            var is_stored = _dataStore.store(appId, svcName);
            // The fetch time is already recorded at this point. A failed store therefore skips
            // notification and waits a full ttl before retrying.
            if (is_stored == false) {
                LogManager.error("McCDCObjectImpl", String.format("storage failed for '%s' and service '%s'",
                        appId, svcName));
                return;
            }
            LogManager.info("McCDCObjectImpl", String.format("successfully fetched data for '%s' and service '%s'.",
                    appId, svcName));

            // Must build the same key as subscribeSync and unsubscribeSync. A callback registered
            // as null is treated as no subscriber.
            String clientCb;
            synchronized (subscribers) {
                clientCb = subscribers.get(appId + svcName);
            }
            if (clientCb != null) {
                CspManager.sendDataToClient(context, clientCb, _dataStore.getSvcData());
                LogManager.info("McCDCObjectImpl", "Notified updated data for service :" + svcName);
            } else {
                LogManager.info("McCDCObjectImpl", "Can't notify as subscribe was not called for service" + svcName);
            }
        }catch (Exception ex){
            LogManager.error("McCDCObjectImpl", "Exception in getDataAsync : "+ex.getMessage());
        }finally {
            //flush metrics
            telemetry.flush();
        }
    }

    /**
     * This method will preform CDC services discovery
     * @return Serivce list
     * @throws CdcException
     */
    private HashMap<String, ArrayList<String>> discoverServices(String appId) throws CdcException {
        HashMap<String, ArrayList<String>> serviceList = new HashMap<String, ArrayList<String>>();
        String logMsg = "attempting CDC service discovery";
        LogManager.info("McCDCObjectImpl", logMsg);
        /* create app config */
        AppConfig config = new AppConfig();
        config.setAppId(appId);
        config.setOp("GET");
        /* create service discovery client */
        ServiceDiscoveryClient sdClient = new ServiceDiscoveryClient(context);
        sdClient.setParent(this);
        SdResponse urls = sdClient.getServiceDiscovery(config);
        /* check urls is not null */
        if (urls == null || urls.getUrls() == null) {
            String err = "service discovery failed.";
            LogManager.error("McCDCObjectImpl", err);
            throw new CdcException(err,err);
        }
        ArrayList<ServiceInfo> serviceInfo = urls.getUrls();
        LogManager.info("McCDCObjectImpl", "No of recieved CDC Services= " + serviceInfo.size());
        if (serviceInfo.size() == 0) {
            String err = "Service discovery failed, possibly empty response.";
            LogManager.error("McCDCObjectImpl", err);
            throw new CdcException(err, err);
        } else {
            //Build service list and add to main map array.
            for (var svc : serviceInfo) {
                ArrayList<String> endpoints = new ArrayList<String>();
                if (svc.getPrimaryUrl().isEmpty() == false) {
                    endpoints.add(svc.getPrimaryUrl());
                }
                if (svc.getSecondaryUrl().isEmpty() != true) {
                    endpoints.add(svc.getSecondaryUrl());
                }
                serviceList.put(svc.getServiceName(), endpoints);
            }

        }
        return serviceList;
    }

    /**
     * Falls back to 30 when no policy is available. The value is treated as seconds, since
     * isTtlExpired compares it with elapsed seconds. The name match here is case-sensitive, unlike
     * isServiceAllowed.
     */
    private long getRefreshInterval(String serviceName) {
        long refreshInterval = 30L;
        PolicyClient pc = new PolicyClient(context, true);
        PolicyResult pr = pc.getSerializedPolicy("YOUR_CSP_APP_ID", PolicyLookup.cacheServerThenDefault);
        if (pr != null) {
            if (serviceName.compareTo("CDC_DiscoveredDevice") == 0) {
                refreshInterval = pr.getPolicy().getCdcSettings()
                        .getDiscoveredDeviceInterval();
            } else {
                refreshInterval = pr.getPolicy().getCdcSettings()
                        .getDefaultRefreshInterval();
            }
        }
        return refreshInterval;
    }

    /**
     * Rejects empty names and the two protected service names, in any case. Those services are
     * reachable only through initializeSync and background refresh, not getData, setData or
     * resetTtl.
     */
    private boolean isServiceAllowed(String SvcName){

        boolean result = true;
        if (SvcName.isEmpty() == false) {
            ArrayList<String> protectedServices = new ArrayList<String>();
            protectedServices.add("CDC_DiscoveredDevice");
            protectedServices.add("CDC_UpdateDevice");
            for (var str : protectedServices) {
                if (SvcName.compareToIgnoreCase(str) == 0) {
                    LogManager.error("McCDCObjectImpl", "This service is not allowed for getdata and setdata : " + SvcName);
                    return false;
                }
            }
        }else{
            LogManager.error("McCDCObjectImpl", "serviceName is empty");
            return false;
        }
        return result;
    }

    /**
     * Search for serviceType in discoverServices and returns list of uris
     * if requested service found otherwise empty list.
     * @param svcName CDC service type
     * @throws CdcException
     */
    private ArrayList<String> getServiceEndpoints(String svcName) throws CdcException {
        HashMap<String, ArrayList<String>> svcList = discoverServices("YOUR_CSP_APP_ID");
        ArrayList<String> endPoints;
        if (svcList.containsKey(svcName) == true) {
            endPoints = svcList.get(svcName);
        } else {
            LogManager.info("McCDCObjectImpl", svcName +" is not a CDC service");
            endPoints = new ArrayList<String>();
        }
        return endPoints;
    }
    
    /**
     * This method creates a cached data store object for the CDC Cached Data feature
     *
     * @return object of type CdcStore
     */
    public CdcStore createDataStore() {
        return new CdcStore(context);
    }

    /**
     * This method retrieves cached data for the supplied parameters. If the ttl is
     * expired a request is initiated in the background to update cached data. The cached
     * data is returned. If no cached data is found for the given application id and service
     * name pair, the response is built from an empty string.
     *
     * @param appId application id
     * @param svcName CDC service type
     * @return string data cached for the given app id and service name
     */
    public String getDataSync(String appId, String svcName) throws CdcException {
        Telemetry telemetry = new Telemetry();
        try {
            telemetry.setEventContext(appId, componentName, moduleName, "McCDCObjectImpl.getDataSync");
            telemetry.addTimingValue("McCDCObjectImpl.getDataSync", 0L);
            //validate service name
            String serviceData = "";
            if (isServiceAllowed(svcName) == false) {
                String err = String.format("service '%s' is not cached data, not accessible using GetData().", svcName);
                telemetry.trackError(err, new HashMap<String, String>());
                throw new CdcException(err, err);
            }
            CdcStore dataStore = new CdcStore(this.context);
            boolean isFound = dataStore.load(appId, svcName);
            if (isFound) {
                LogManager.info("McCDCObjectImpl", String.format("found cached data for appid '%s' and service '%s'.",
                        appId, svcName));
                serviceData = dataStore.getSvcData();
            } else {
                LogManager.info("McCDCObjectImpl", String.format("no cached data for appid '%s' and service '%s'.",
                        appId, svcName));
            }

            // Records written by initializeSync are protected. Reads of them require non-empty
            // accountid and subrefid in the stored init params, and the check runs before any
            // refresh is queued.
            if (dataStore.isProtected()) {
                String[] requiredKeys = {"accountid","subrefid"};
                boolean hasAccountId = hasRequiredKeys(dataStore.getInitParams(), requiredKeys);
                if (hasAccountId == false) {
                    String err = String.format("missing accountid for '%s' and service '%s'", appId, svcName);
                    LogManager.error("McCDCObjectImpl", err);
                    throw new CdcException(err, err);
                }
            }

            boolean is_refreshed = isTtlExpired(svcName, dataStore.getTtl());
            if (is_refreshed) {
                Runnable backgroundTask = new Runnable() {
                    @Override
                    public void run() {
                        fetchDataAsync(appId, svcName);
                    }
                };
                // Fire-and-forget: this call returns without waiting for the queued refresh.
                getDataExecutor.execute(backgroundTask);
            }
            CdcWsResponse resp = new CdcWsResponse(context, serviceData);
            // STALE means a refresh was queued on this call, not that the data's age was measured.
            String refreshStatus = is_refreshed ? DataStatus.DATA_STATUS_STALE.toString() : DataStatus.DATA_STATUS_FRESH.toString();
            resp.setStatus(refreshStatus);
            serviceData = resp.getBody();
            telemetry.setSuccessFlag(true);
            return serviceData;
        } finally {
            telemetry.flush();
        }
    }

    /**
     * This api stores a copy of the JSON data arg in storage.
     * The caching module parses the content to get $appid field and uses API call.
     *
     * @param initParams initialization parameters
     * @return true if the initialization succeeded
     */
    public boolean initializeSync(String initParams) throws CdcException {
        Telemetry telemetry = new Telemetry();
        try {
            String appId = getAppId(initParams);
            LogManager.info("McCDCObjectImpl", "successfully read app_id= " + appId);

            telemetry.setEventContext(appId, componentName, moduleName, "McCDCObjectImpl.initializeSync");
            telemetry.addTimingValue("McCDCObjectImpl.initializeSync", initParams.length());

            /* save init_data for each discovered service */
            HashMap<String, ArrayList<String>> map = discoverServices("YOUR_CSP_APP_ID");
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext()) {
                String svcType = iter.next().toString();
                CdcStore dataStore = new CdcStore(this.context);
                dataStore.load(appId, svcType);
                dataStore.setAction(ActionType.ACTION_TYPE_REFRESH.toString());
                //First time use default ttl
                dataStore.setTtl(getRefreshInterval(svcType));
                dataStore.setRefreshInterval(30);
                dataStore.setInitParams(initParams);
                // Protection makes setDataSync refuse to overwrite the record. It also makes
                // getDataSync require the account keys, and it is a precondition of
                // resetTtlForServiceSync.
                dataStore.setProtected(true);
                dataStore.store(appId, svcType);
                // Dropping the fetch time makes the next getDataSync refresh with the new init
                // params instead of waiting out the old ttl.
                synchronized (this) {
                    lastFetchTimes.remove(svcType);
                }
                LogManager.info("McCDCObjectImpl", "Successfully saved init_data for service :" + svcType);
            }
            telemetry.setSuccessFlag(true);
            return true;
        } finally {
            telemetry.flush();
        }
    }


    /**
     * This api stores a copy of the JSON data arg in storage.
     * The caching module parses the content to get $appid field and uses API call.
     *
     * @param initParams initialization parameters
     * @param result will receive the results once the operation is complete
     * @return always true; the outcome is delivered through result
     */
    public boolean initializeAsync(String initParams, ListResult result) {

        submitTask(new Runnable() {
            @Override
            public void run() {
                // A result that already carries an error is reported back unchanged with status
                // false, without running the operation.
                if (result.getError() != null) {
                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }
                // Only emptiness is checked here; JSON and app id validation happen in
                // initializeSync.
                if (!DataUtils2.hasText(initParams)) {
                    result.setError(CspManager.createError(CspErrorType.INVALID_INPUT,"Invalid Input"));
                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }

                boolean innerResult = false;
                try {
                    innerResult = initializeSync(initParams);
                    if (!innerResult) {
                        result.setError(CspManager.createError(CspErrorType.CLIENTAPI,"API Failed"));
                    }
                } catch (CdcException e) {
                    result.setError(CspManager.createError(CspErrorType.CLIENTAPI,"Exception in initializeAsync"+e.getErrorMessage()));
                }
                result.setStatus(innerResult);
                result.setAsync(true);
                CspManager.getInstance(context).handleResult(result);
            }
        });
        return true;
    }

    /**
     * This API returns cached service data to the requestor.
     * This is an asynchronous call and is similar to GetDataSync().
     *
     * @param appId application id
     * @param svcName CDC service type
     * @param result will receive the results once the operation is complete
     * @return always true; the outcome is delivered through result
     */
    public boolean getDataAsync(String appId, String svcName, DataResponse result) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (result.getError() != null) {
                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }

                if (!DataUtils2.hasText(appId) || !DataUtils2.hasText(svcName)) {
                    result.setError(CspManager.createError(CspErrorType.INVALID_INPUT,"Invalid Input"));
                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }

                String innerResult = null;
                try {
                    innerResult = getDataSync(appId, svcName);
                } catch (CdcException e) {
                    result.setError(CspManager.createError(CspErrorType.CLIENTAPI,"Exception in getdataAsync"+e.getErrorMessage()));
                }
                // A CdcException leaves innerResult null, so this branch replaces the exception's
                // error with "Response is Null/Empty".
                if (!DataUtils2.hasText(innerResult)) {
                    result.setError(CspManager.createError(CspErrorType.CLIENTAPI,"Response is Null/Empty"));
                    result.setStatus(false);
                } else {
                    result.setData(innerResult);
                    result.setStatus(true);
                }
                result.setAsync(true);
                CspManager.getInstance(context).handleResult(result);
            }
        });
        return true;
    }
    /**
     * This API expires the refresh interval of a service.
     * @param appId application id
     * @param svcName CDC service type
     * @param result will receive the results once the operation is complete
     * @return always true; the outcome is delivered through result
     */
    public boolean resetTtlAsync(String appId, String svcName, ClearResult result) {

        submitTask(new Runnable() {
            @Override
            public void run() {
                if (result.getError() != null) {
                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }
                if (!DataUtils2.hasText(appId) || !DataUtils2.hasText(svcName)) {
                    result.setError(CspManager.createError(CspErrorType.INVALID_INPUT,"Invalid Input"));
                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }
                boolean innerResult = false;
                try {
                    innerResult = resetTtlForServiceSync(appId, svcName);
                    if (!innerResult) {
                        result.setError(CspManager.createError(CspErrorType.CLIENTAPI,"API failed"));
                    }
                } catch (CdcException e) {
                    result.setError(CspManager.createError(CspErrorType.CLIENTAPI,"Exception in resetTTLForServiceResponse"+e.getErrorMessage()));
                }
                result.setStatus(innerResult);
                result.setAsync(true);
                CspManager.getInstance(context).handleResult(result);
            }
        });
        return true;
    }
    /**
     * This API stops any further notifications of updated data for the
     * appId, serviceName tuple.
     *
     * @param appId application id
     * @param svcName CDC service type
     * @param result will receive the results once the operation is complete
     * @return always true; the outcome is delivered through result
     */

    public boolean unsubscribeAsync(String appId,String svcName,UpdateResult result) {

        submitTask(new Runnable() {

            @Override
            public void run() {

                if (result.getError() != null) {
                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }
                if (!DataUtils2.hasText(appId) || !DataUtils2.hasText(svcName)) {
                    result.setError(CspManager.createError(CspErrorType.INVALID_INPUT,"Invalid Input"));
                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }

                boolean innerResult = unsubscribeSync(appId, svcName);

                if (!innerResult) {
                    result.setError(CspManager.createError(CspErrorType.CLIENTAPI,"API failed"));
                }
                result.setStatus(innerResult);
                result.setAsync(true);
                CspManager.getInstance(context).handleResult(result);
            }
        });
        return true;
    }

    /**
     * This API signifies the caching module that the calling application wishes to
     * receive a notification when the data corresponding to the tuple has been
     * updated in the background
     *
     * @param appId application id
     * @param svcName CDC service type
     * @param svcCallback string specifying the service and method to call for data
     *        updates.
     * @return always true
     */
    public boolean subscribeSync(String appId, String svcName, String svcCallback) {
        Telemetry telemetry = new Telemetry();
        try {
            telemetry.setEventContext(appId, componentName, moduleName, "McCDCObjectImpl.subscribeSync");
            telemetry.addTimingValue("McCDCObjectImpl.subscribeSync", 0L);
            synchronized (subscribers) {
                unsubscribeSync(appId, svcName);
                subscribers.put(appId + svcName, svcCallback);
            }
            telemetry.setSuccessFlag(true);
            return true;
        } finally {
            telemetry.flush();
        }
    }

    /**
     * This API signifies the caching module that the calling application wishes to
     * receive a notification when the data corresponding to the tuple has been
     * updated in the background
     *
     * @param appId application id
     * @param svcName CDC service type
     * @param svcCallback string specifying the service and method to call for data
     *        updates.
     * @param result will receive the results once the operation is complete
     * @return always true; the outcome is delivered through result
     */
    public boolean subscribeAsync(String appId, String svcName, String svcCallback,PutResult result) {

        submitTask(new Runnable() {
            @Override
            public void run() {

                if (result.getError() != null) {
                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }

                if (!DataUtils2.hasText(appId) || !DataUtils2.hasText(svcName)) {
                    result.setError(CspManager.createError(CspErrorType.INVALID_INPUT,"Invalid Input"));
                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }

                boolean innerResult = subscribeSync(appId, svcName, svcCallback);

                if(!innerResult) {
                    result.setError(CspManager.createError(CspErrorType.CLIENTAPI,"API failed"));
                }
                result.setStatus(innerResult);
                result.setAsync(true);
                CspManager.getInstance(context).handleResult(result);
            }
        });
        return true;
    }

    /**
     * This API signifies the caching module that the calling application is no longer
     * interested to be notified in case of updated data for the tuple mentioned in the
     * arguments.
     *
     * @param appId application id
     * @param svcName CDC service type
     * @return always true
     */
    public boolean unsubscribeSync(String appId, String svcName) {
        Telemetry telemetry = new Telemetry();
        try {
            telemetry.setEventContext(appId, componentName, moduleName, "McCDCObjectImpl.unsubscribeSync");
            telemetry.addTimingValue("McCDCObjectImpl.unsubscribeSync", 0L);
            String key = appId + svcName;
            synchronized (subscribers) {
                if (subscribers.containsKey(key)) {
                    subscribers.remove(key);
                }
            }
            telemetry.setSuccessFlag(true);
            return true;
        } finally {
            telemetry.flush();
        }
    }
    /**
     * This API expires the ttl for cached data for an appId and service name.
     *
     * @param appId application id
     * @param svcName CDC service type
     * @return true if ttl was reset, false otherwise
     */

    public boolean resetTtlForServiceSync(String appId, String svcName) throws CdcException {
        Telemetry telemetry = new Telemetry();
        try {
            telemetry.setEventContext(appId, componentName, moduleName, "McCDCObjectImpl.resetTTLForServiceSync");
            telemetry.addTimingValue("McCDCObjectImpl.resetTTLForServiceSync", 0L);
            //validate service name
            if (isServiceAllowed(svcName) == false) {
                String err = String.format("service '%s' is not cached data, can't reset ttl.", svcName);
                telemetry.trackError(err, new HashMap<String, String>());
                throw new CdcException(err, err);
            }

            // Fetch times are per service, so a reset for one app id also expires the service for
            // every other app id.
            Long last_ts;
            synchronized (this) {
                last_ts = lastFetchTimes.get(svcName);
            }
            if (last_ts == null) {
                LogManager.info("McCDCObjectImpl", String.format("attempt to expire TTL for service '%s' which never executed.",
                        svcName));
                return false;
            }
            CdcStore dataStore = new CdcStore(context);
            boolean is_load = dataStore.load(appId, svcName);
            if (is_load == false) {
                String err = String.format("ignoring attempt to reset ttl for non-existent service appid '%s' service '%s'",
                        appId, svcName);
                LogManager.error("McCDCObjectImpl", err);
                throw new CdcException(err, err);
            }
            if (dataStore.isProtected() == false) {
                String err = String.format("ignoring attempt to reset ttl for non-protected service appid '%s' service '%s'",
                        appId, svcName);
                LogManager.error("McCDCObjectImpl", err);
                throw new CdcException(err, err);
            }
            Long curr_ts = DeviceUtils.getUnixTimeSeconds();
            // This is the number of seconds since the last fetch. The log message calls it time
            // remaining.
            Long elapsedTime = curr_ts - last_ts;

            //just remove this service last fetch from hash map
            synchronized (this) {
                lastFetchTimes.remove(svcName);
            }
            LogManager.info("McCDCObjectImpl", String.format("successfully expired appid '%s' service '%s'; time remaining was %d seconds.",
                    appId, svcName, elapsedTime));

            telemetry.setSuccessFlag(true);
            return true;
        } finally {
            telemetry.flush();
        }
    }
    /*
     * This API will set ,update or delete cahce data of any services.
     *
     * @param appId application id
     * @param svcName CDC service type
     * @param action action type (refresh or delete)
     * @return true if set sucessful , false otherwise
     */
    public boolean setDataSync(String appId, String svcName, String svcData,
                               String initParams, int refreshInterval, String action) throws CdcException {
        Telemetry telemetry = new Telemetry();
        try {
            telemetry.setEventContext(appId, componentName, moduleName, "McCDCObjectImpl.setDataSync");
            int dataLength = 0;
            if (svcData != null) {
                dataLength = svcData.length();
            }
            telemetry.addTimingValue("McCDCObjectImpl.setDataSync", dataLength);
            LogManager.info("McCDCObjectImpl", String.format("appid='%s', service='%s', refresh_interval=%d, action_type='%s'",
                    appId, svcName, refreshInterval, action));

            //read stored data
            CdcStore dataStore = createDataStore();
            boolean isExists = false;
            isExists = dataStore.load(appId, svcName);
            /*
             * if dataStore is found then check for protected seervice if not then
             * store the data
             */
            if (isExists == true && dataStore.isProtected() == true) {
                String err = String.format("ignoring SetData(). '%s' is protected service.", svcName);
                telemetry.trackError(err, new HashMap<String, String>());
                throw new CdcException(err, err);
            }

            // A refresh overwrites data, init params and refresh interval, and marks the record
            // unprotected. The ttl and the in-memory fetch time are left unchanged.
            if (action.compareTo(ActionType.ACTION_TYPE_REFRESH.toString()) == 0) {
                dataStore.setAction(action);
                dataStore.setSvcData(svcData);
                dataStore.setInitParams(initParams);
                dataStore.setRefreshInterval(refreshInterval);
                dataStore.setProtected(false);
                telemetry.setSuccessFlag(true);
                return dataStore.store(appId, svcName);
            }
            //if value is delete then delete the stored data
            else if (action.compareTo(ActionType.ACTION_TYPE_DELETE.toString()) == 0) {
                // A delete requires an existing record. The result is whatever the store's remove
                // reports.
                if (isExists == false) {
                    String err = String.format("attempt to delete non-existent record. appid=%s, service=%s",
                            appId, svcName);
                    LogManager.error("McCDCObjectImpl", err);
                    throw new CdcException(err, err);
                } else {
                    telemetry.setSuccessFlag(true);
                    return dataStore.remove(appId, svcName);
                }
            } else {
                String err = String.format("attempt to delete non-existent record for service=%s", svcName);
                telemetry.trackError(err, new HashMap<String, String>());
                throw new CdcException(err, err);
            }

        } finally {
            telemetry.flush();
        }
    }

    /*
     * This API will set ,update or delete cahce data of any services.
     *
     * @param appId application id
     * @param svcName CDC service type
     * @param action action type (refresh or delete)
     * @param result StoreResult will receive the results once the operation is
     * complete
     * @return always true; the outcome is delivered through result
     */
    public boolean setDataAsync(String appId, String svcName, String svcData, String initParams, int refreshInterval,
            String action, StoreResult result) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (result.getError() != null) {

                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }

                if (initParams == null || action == null || !DataUtils2.hasText(appId)
                        || !DataUtils2.hasText(svcName) || !DataUtils2.hasText(svcData)) {
                    result.setError(CspManager.createError(CspErrorType.INVALID_INPUT,"Invalid Input"));
                    result.setStatus(false);
                    result.setAsync(true);
                    CspManager.getInstance(context).handleResult(result);
                    return;
                }
                boolean Result = false;
                try {
                    Result = setDataSync(appId, svcName, svcData, initParams, refreshInterval, action);
                    if (!Result) {
                        result.setError(CspManager.createError(CspErrorType.CLIENTAPI,"API failed"));
                    }
                } catch (CdcException ce) {
                    result.setError(CspManager.createError(CspErrorType.CLIENTAPI,"Exception in setdataResponse"+ce.getErrorMessage()));
                }
                result.setStatus(Result);
                result.setAsync(true);
                CspManager.getInstance(context).handleResult(result);
            }
        });
        return true;
    }

}
