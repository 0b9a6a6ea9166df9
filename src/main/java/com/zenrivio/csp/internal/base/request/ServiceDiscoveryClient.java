/*
 * Finds the server URLs an app should use, by way of a service discovery record. getServerUrlList,
 * getServerUrl, getServerUrls and getServiceDiscovery all lead to resolveServiceDiscovery. Under a
 * static lock, it reads the stored record through SdDatabaseStore and decides from the expiry and
 * routing params whether the record can be reused. Otherwise it calls fetchServiceDiscovery, which
 * posts a body from buildRequestBody and saves the answer. When nothing usable comes back, the
 * last stored record or, for the core app id, the DefaultSdFactory response is used. Lookup
 * failures are recorded on errorInfo.
 */
package com.zenrivio.csp.internal.base.request;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.environment.EnvironmentStore;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentInfo;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentToken;
import com.zenrivio.csp.internal.base.enrollment.basic.BasicEnrollment;
import com.zenrivio.csp.internal.base.errorexception.CspHttpException;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.errorexception.ErrorInfoSerializerType;
import com.zenrivio.csp.internal.base.errorexception.NetworkErrorFactory;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.http.HttpHeaderUtils;
import com.zenrivio.csp.internal.base.http.HttpResponse2;
import com.zenrivio.csp.internal.base.http.UrlUtils;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.constants.RESTErrors;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manage all tasks related to service discovery, eg,
 * Loading and saving ServiceDiscovery response to/from database,
 * Making http requests to ServiceDiscovery endpoints,
 * Maintaining location of various CSP services.
 */
public class ServiceDiscoveryClient extends BaseComponent {

    private final static String TAG = ServiceDiscoveryClient.class.getSimpleName();

    /**
     * Static flag read by buildRequestBody. While it is true, the enrollment client id and nonce
     * are added to each request when enrollment info exists.
     */
    private static boolean useEnrollment = true;
    private Context context;
    /**
     * Static cache of the expanded default discovery URL, shared by all instances and filled on
     * first use.
     */
    private static String discoveryUrlTemplate = "";

    /**
     * Created lazily by the lookup methods and not cleared in this class, so attributes from
     * earlier lookups on the same instance remain.
     */
    private ErrorDetails errorInfo;
    /**
     * Static and fair, so only one resolution, covering the stored-record check and any network
     * fetch, runs at a time across all instances.
     */
    private static ReentrantLock lock = new ReentrantLock(true);

    public ServiceDiscoveryClient(Context appContext) {
        this.context = appContext;
        this.moduleName = "servicediscovery";
    }

    //SD from cache and create a request to get from server
    private SdResponse resolveServiceDiscovery(AppConfig appConfig) {
        // A fresh stored record whose headers match the routing params is returned as is. On a
        // mismatch, the record's etag is cleared and the server is asked again. A stale record is
        // fetched again. If the fetch fails, the old record is returned when routing matched;
        // otherwise the default response is used for the core app id, and null for any other app
        // id.
        SdResponse serviceDiscovery = null;
        SdResponse oldServiceDiscovery = null;
        boolean routingParamsAreSame = true;
        lock.lock();
        try {
            //if the cache has null or there's a routing params mismatch , request will be sent to server
            serviceDiscovery = loadFromCache(appConfig);

            if (serviceDiscovery != null) {
                oldServiceDiscovery = serviceDiscovery;
                // Routing params are compared only when the AppConfig is loaded; otherwise the
                // stored headers are accepted.
                if (appConfig.isLoaded()) {
                    if (!DataUtils2.mapsEqual(serviceDiscovery.getHeaders(),
                            appConfig.getRoutingParams())) {
                        // Clearing the etag makes fetchServiceDiscovery send an empty
                        // If-None-Match value, so the request carries no etag from the record
                        // built for the old routing params.
                        serviceDiscovery.setEtag("");
                        routingParamsAreSame = false;
                        LogManager.debug(TAG, "The routingParams are not same for appid:" +
                                appConfig.getAppId() + ", routingParamsAreSame is set to false");
                    }
                }

                //if ttl is expired, new request is constructed and sent.
                if (serviceDiscovery.isStale()) {
                    LogManager.debug(TAG, "SD ttl is expired");
                    serviceDiscovery = null;
                    // An unloaded AppConfig takes the stored routing params, so the new request
                    // asks for the same routing as the expired record.
                    if (!appConfig.isLoaded())
                        appConfig.setRoutingParams(oldServiceDiscovery.getHeaders());
                } else {
                    if (routingParamsAreSame) {
                        LogManager.debug(TAG, "routingParams are same for appid:" +
                                appConfig.getAppId() + ", so returning from cache");
                        return serviceDiscovery;
                    }
                }
            }

            serviceDiscovery = fetchServiceDiscovery(appConfig, oldServiceDiscovery);
            if (null == serviceDiscovery) {
                LogManager.error(TAG,
                        String.format("Invalid Service discovery response from server"));
                // A stale old record can still be returned here, because staleness cleared only
                // serviceDiscovery, not oldServiceDiscovery.
                if (routingParamsAreSame && oldServiceDiscovery != null) {
                    return oldServiceDiscovery;
                } else {
                    // The default response is not saved, so the next call tries the server again.
                    if ("YOUR_CSP_CORE_APP_ID".compareTo(appConfig.getAppId()) == 0) {
                        //Building default service discovery response for CSP core
                        //to be used when server is not accessible
                        serviceDiscovery =
                                new DefaultSdFactory(context).buildDefaultResponse();
                    } else
                        return null;
                }
            }

        } finally {
            lock.unlock();
        }
        return serviceDiscovery;
    }

    /*
    *  Tries the service discovery request up to twice. A successful response gets parsed,
    *  saved to the database and returned as the serviceDiscoveryResponse object.
    */
    private SdResponse fetchServiceDiscovery(AppConfig appConfig, SdResponse serviceDiscovery) {
        // An attempt is retried after a 304 with no old record, a parse failure or a failed save.
        // It is also retried after an HTTP error that is the client id/nonce mismatch or whose
        // details cannot be read. Any other backend error ends the fetch.
        SdResponse newServiceDiscovery = null;
        HttpResponse2 response;
        String request = buildRequestBody(appConfig);
        String urlTemplate = getDiscoveryUrlTemplate();

        for (int count = 0; count < 2; count++) {
            // A new client is built for each attempt, so each attempt starts with its own headers
            // and response.
            CspHttpClient client = new CspHttpClient(context, appConfig.getAppId(), ServerNames.SERVER_DISCOVERY.toString());
            client.setParent(this);
            String etag = "";

            if (serviceDiscovery != null)
                etag = serviceDiscovery.getEtag();

            if (etag == null)
                etag = "";

            // Sent on every attempt, with an empty value when no etag is known.
            client.addHeader("If-None-Match", etag);

            try {
                response = client.post(urlTemplate, request, "application/json", "YOUR_CSP_CORE_APP_ID");

                if (response.getStatusCode() == 304) {
                    //Not modified: the cached response is kept with a new expiry time.
                    if (serviceDiscovery != null) {
                        newServiceDiscovery = serviceDiscovery;
                        long unixtime = DeviceUtils.getUnixTimeSeconds();
                        long ttlinSeconds = HttpHeaderUtils.extractTtl(response.getHeaders());
                        // For a 304, the old record is kept with a new absolute expiry. For
                        // example, a clock of 1,000,000 and a header ttl of 3,600 give a stored
                        // ttl of 1,003,600.
                        long expirytime = unixtime + ttlinSeconds;
                        newServiceDiscovery.setTtl(String.valueOf(expirytime));
                    }
                } else {
                    // The text from getStatusMessage is treated as the JSON body. An empty body,
                    // or one longer than 20480 characters, ends the whole fetch with null and no
                    // further attempt.
                    String responseJson = response.getStatusMessage();

                    //Checking to see the response is neither empty not oversized.
                    if (responseJson == null || responseJson.isEmpty()
                            || responseJson.length() > 20480) {
                        LogManager.error(TAG, "Invalid Service discovery response" + responseJson);
                        return newServiceDiscovery;
                    }

                    newServiceDiscovery = new SdResponse();
                    //load and parse the response into ServiceDiscoveryResponse object,
                    //if it fails the request is retried.
                    if (newServiceDiscovery.load(responseJson)) {
                        // The etag comes from the response headers, not the body, so it is set
                        // after load.
                        newServiceDiscovery.setEtag(HttpHeaderUtils.getEtag(response.getHeaders()));
                    } else {
                        LogManager.error(TAG, String.format(
                                "Unable to parse sd json %s", responseJson));
                        newServiceDiscovery = null;
                    }
                }

                // Reached with null after a 304 with no old record, or after a parse failure; both
                // cases go on to the next attempt.
                if (newServiceDiscovery == null) {
                    continue;
                }

                //saveResponse will persist the service discovery response into the database.
                //if the save to database fails, the request is retried.
                SdDatabaseStore sdDatabaseStore = createStore();
                // The record is saved as its toJson text, together with its ttl, the request's
                // routing params as JSON and its etag. Only a successful save makes the fetched
                // record the result.
                if (sdDatabaseStore.saveResponse(appConfig.getAppId(), newServiceDiscovery.toJson(),
                        newServiceDiscovery.getTtl(), DataUtils2.mapToJson(appConfig.getRoutingParams()),
                        newServiceDiscovery.getEtag())) {
                    return newServiceDiscovery;
                }
                LogManager.error(TAG, String.format("Unable to store sd json %s",
                        newServiceDiscovery.toJson()));
                newServiceDiscovery = null;
            } catch (CspHttpException ex) {
                // retry only for the client id / nonce mismatch error, otherwise return
                if (client.getResponse() != null) {
                    // Backend errors other than the client id/nonce mismatch return null at once.
                    // The mismatch, or details that cannot be read, lead to another attempt.
                    ErrorDetails errorDetails = NetworkErrorFactory.fromNetworkResponse(client.getResponse(), appConfig.getAppId(), ServerNames.SERVER_DISCOVERY.toString());

                    if (errorDetails != null
                            && errorDetails.getSerializer(ErrorInfoSerializerType.CSP_BACKEND) != null
                            && !RESTErrors.ClientIdNonceMistch.toString().equals(
                            errorDetails.getSerializer(ErrorInfoSerializerType.CSP_BACKEND)
                                    .getErrorCode())) {
                        return newServiceDiscovery;
                    }
                }
            }

        }

        return newServiceDiscovery;
    }

    /**
     * A non-empty sd_url setting takes precedence and is read on every call. Otherwise the default
     * template is expanded once and kept in the static field.
     */
    private String getDiscoveryUrlTemplate() {
        // The setting "sd_url" of the csp_settings preferences, when set, names the discovery service.
        String configured = context.getSharedPreferences("csp_settings", Context.MODE_PRIVATE).getString("sd_url", "");
        if (!configured.isEmpty()) {
            return configured;
        }
        if(discoveryUrlTemplate.isEmpty()) {
            discoveryUrlTemplate = UrlUtils.buildUrl(context, "https://servicediscovery%sccs.vendor-%s.example/applicationurls");
        }
        return discoveryUrlTemplate;
    }

    private SdResponse loadFromCache(
            AppConfig appConfig) {
        SdResponse response = null;
        // Goes through SdDatabaseStore, which checks its in-memory cache before the database. A
        // record whose ttl, read as Unix seconds, is earlier than now is marked stale; for
        // example, a ttl of 1,000 at time 1,001.
        SdDatabaseStore sdDatabaseStore = new SdDatabaseStore(context);
        response = sdDatabaseStore.loadFromDatabase(appConfig.getAppId());
        if (response != null) {
            long nowtime = DeviceUtils.getUnixTimeSeconds();

            long expiryTime = Long.valueOf(response.getTtl());
            if (nowtime > expiryTime)
                response.setStale(true);// Data is expired

        }
        return response;
    }


    private String buildRequestBody(AppConfig appConfig) {
        String requestBody;

        ServerRequest appServiceRequest = new ServerRequest();
        if (useEnrollment) {
            //If enrollment is used, get the enroll info and
            //add token, clientId to appService request.
            EnrollmentInfo enrollInfo = new BasicEnrollment(context, "YOUR_CSP_CORE_APP_ID",
                    true, false).getCspEnrollInfo();
            // When no core enrollment info exists, the client id and nonce are left unset.
            if (enrollInfo != null) {
                EnrollmentToken liveEnrollToken = enrollInfo.getToken();
                appServiceRequest.setClientId(liveEnrollToken.getClientId());
                appServiceRequest.setNonce(liveEnrollToken.getNonce());
            }
        }

        appServiceRequest.setOp(appConfig.getOp());
        appServiceRequest.setSdkVersion(DatabaseSetup.getVersionName());
        appServiceRequest.setLocale(DeviceUtils.getLocale());


        // The app list holds exactly one AppRequest, for the app being resolved, carrying its
        // routing params so the server can pick matching URLs.
        ArrayList<AppRequest> appRequestList = new ArrayList<AppRequest>();
        AppRequest appRequest = new AppRequest();
        appRequest.setAppId(appConfig.getAppId());
        appRequest.setPpVersion(appConfig.getPpVersion());
        appRequest.setRoutingParams(appConfig.getRoutingParams());
        appRequestList.add(appRequest);
        appServiceRequest.setAppList(appRequestList);

        EnvironmentStore envStore = new EnvironmentStore(context);
        appServiceRequest.setEnv(envStore.getEnvironmentBase());

        requestBody = appServiceRequest.toJson();
        return requestBody;
    }

    public ErrorDetails getErrorInfo() {
        return errorInfo;
    }

    /**
     * Gets CSPServerInfo
     *
     * @param appId
     * @param op
     * @param serverName
     * @return ServiceInfo
     */
    public ServiceInfo getServerUrl(String appId,String op,String serverName) {
        // Returns the first entry whose service name equals serverName exactly, or null. When null
        // is returned, SD_FAILED is recorded if no record was resolved, and SERVICE_NOT_PRESENT if
        // the name is absent. Exceptions are logged and also give null.
        ServiceInfo cspServerInfo = null;


        if (null == errorInfo)
            errorInfo = new ErrorDetails();

        SdResponse serviceDiscoveryResponse;

        try {

            AppConfig appConfig = new AppConfig();
            appConfig.setAppId(appId);
            appConfig.setOp(op);

            serviceDiscoveryResponse =
                    resolveServiceDiscovery(appConfig);

            if (null != serviceDiscoveryResponse && serviceDiscoveryResponse.getUrls() != null) {
                ServiceInfo cspServerInfoEx;
                Iterator<ServiceInfo> iterator = serviceDiscoveryResponse.getUrls()
                        .iterator();
                while (iterator.hasNext()) {
                    cspServerInfoEx = iterator.next();
                    if (cspServerInfoEx.getServiceName().compareTo(serverName) == 0) {
                        cspServerInfo = cspServerInfoEx;
                        break;
                    }
                }

                if (null == cspServerInfo) {
                    errorInfo.putAttribute("SERVICE_NOT_PRESENT", "SERVICE_NOT_PRESENT");
                }
            } else {
                LogManager.error(TAG, "unable to get server urls");
                errorInfo.putAttribute("SD_FAILED", "SD_FAILED");
            }
        } catch (Exception ex) {
            LogManager.error(TAG, "Exception in getCSPServerInfo :"
                    + ex.getMessage());
        }

        return cspServerInfo;
    }

    public SdResponse getServiceDiscoveryWithIds(AppConfig appConfig) {
        SdResponse appService = getServiceDiscovery(appConfig);
        if (appService != null) {
            // The identifiers are added after resolution, so they appear in toJson output but not
            // in the text saved during the fetch.
            appService.setHwid(DeviceUtils.getCompositeDeviceId(context));
            appService.setSwid(DeviceUtils.getHashedDeviceId(context));
            BasicEnrollment basicEnroll = new BasicEnrollment(context, "YOUR_CSP_CORE_APP_ID",
                    true, false);
            appService.setDeviceId(basicEnroll.getClientId());
        }
        return appService;
    }

    public ArrayList<ServiceInfo> getServerUrls(String appId,String op) {
        // Returns the record's whole list, or null when resolution fails. Unlike getServerUrl, it
        // does not touch errorInfo.
        ArrayList<ServiceInfo> cspServerInfolist = null;
        SdResponse serviceDiscoveryResponse;

        AppConfig appConfig = new AppConfig();
        appConfig.setAppId(appId);
        appConfig.setOp(op);

        serviceDiscoveryResponse = getServiceDiscovery(appConfig);

        if (null != serviceDiscoveryResponse && serviceDiscoveryResponse.getUrls() != null) {
            cspServerInfolist = serviceDiscoveryResponse.getUrls();
        } else {
            LogManager.error(TAG, "service discovery failed for appId :"
                    + appId);
        }

        return cspServerInfolist;
    }

    /**
     * The returned object may be the stored record, the old record after a failed fetch, or the
     * default response.
     */
    public SdResponse getServiceDiscovery(AppConfig appConfig) {
        return resolveServiceDiscovery(appConfig);
    }

    /**
     * Overridable, so a subclass can supply the store used to save fetched records; loadFromCache
     * constructs its own store instead.
     */
    protected SdDatabaseStore createStore() {
        return new SdDatabaseStore(context);
    }

    /**
     * Gets primary,secondary servers list.
     *
     * @param appId
     * @param op
     * @param serverName
     * @return Primary, secondary servers
     */
    public ArrayList<String> getServerUrlList(String appId,String op, String serverName) {
        // Returns the primary URL followed by the secondary URL, skipping any that is null or
        // empty. An empty result is returned as null rather than as an empty list, and
        // SERVICE_NOT_PRESENT is recorded when the service was found but had no URLs.
        ArrayList<String> serversList = new ArrayList<String>();
        ArrayList<String> serversListToReturn = null;
        ServiceInfo serviceInfo = null;
        String primaryURL;
        String secondaryURL;


        if (null == errorInfo)
            errorInfo = new ErrorDetails();

        // An empty app id is checked before an empty service name, so only the first missing input
        // is logged.
        if (appId.isEmpty()) {
            LogManager.error(TAG, "appid is empty");
            errorInfo.putAttribute("MANDATORY_PARAMS_NOT_PRESENT",
                    "MANDATORY_PARAMS_NOT_PRESENT");
        } else if (serverName.isEmpty()) {
            LogManager.error(TAG, "serviceName is empty");
            errorInfo.putAttribute("MANDATORY_PARAMS_NOT_PRESENT",
                    "MANDATORY_PARAMS_NOT_PRESENT");
        } else {
            LogManager.info(TAG, String.format(
                    "doing service discovery for appid %s serviceName %s",
                    appId, serverName));
            serviceInfo = getServerUrl(appId, op, serverName);
            if (null != serviceInfo) {
                primaryURL = serviceInfo.getPrimaryUrl();
                if (null != primaryURL && !primaryURL.isEmpty())
                    serversList.add(primaryURL);
                else
                    LogManager.info(TAG, "primaryUrl is empty");

                secondaryURL = serviceInfo.getSecondaryUrl();
                if (null != secondaryURL && !secondaryURL.isEmpty())
                    serversList.add(secondaryURL);
                else
                    LogManager.info(TAG, "secondaryURL is empty");

                if (0 == serversList.size())
                    errorInfo.putAttribute("SERVICE_NOT_PRESENT",
                            "SERVICE_NOT_PRESENT");
            }

            if (0 < serversList.size())
                serversListToReturn = serversList;

        }

        return serversListToReturn;
    }
}
