/*
 * Exposes the core client calls (app info through service discovery and enrollment, JSON and raw
 * event reporting, token retrieval, enrollment data) as tasks run on a shared thread pool. Each
 * public async method checks its input inside the task, calls a private ...Sync worker, fills the
 * caller's holder with status, error or result, marks it async and hands it to
 * CspManager.handleResult. The Sync workers open a Telemetry record, run ensureSdkReady first and
 * flush the telemetry in a finally block whatever the outcome. The singleton instance, the
 * application context and the executor are static and are set together by getInstance, which is
 * the only way to obtain an instance.
 */
package com.zenrivio.csp.core.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.core.EventType;
import com.zenrivio.csp.core.model.ConfigHolder;
import com.zenrivio.csp.core.model.DataHolder;
import com.zenrivio.csp.core.model.PolicyHolder;
import com.zenrivio.csp.core.model.SecurityTokenHolder;
import com.zenrivio.csp.core.model.SessionInfo;
import com.zenrivio.csp.core.model.StatusHolder;
import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.Telemetry;
import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsProcessor;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.enrollment.DeviceCallbackStore;
import com.zenrivio.csp.internal.base.enrollment.basic.BasicEnrollment;
import com.zenrivio.csp.internal.base.enrollment.context.ContextEnrollmentManager;
import com.zenrivio.csp.internal.base.eventcache.EventDispatcher;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.NetworkUtils;
import com.zenrivio.csp.internal.base.errorexception.CspErrorId;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.executor.ExecutorPool;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.CoreAppIdChecker;
import com.zenrivio.csp.internal.base.request.AppConfig;
import com.zenrivio.csp.internal.base.request.SdResponse;
import com.zenrivio.csp.internal.base.request.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.base.token.TokenHandler;
import com.zenrivio.csp.internal.base.token.TokenRequest;
import com.zenrivio.csp.internal.constants.CspFeature;
import com.zenrivio.csp.internal.constants.OpCode;
import com.zenrivio.csp.internal.constants.SecurityToken;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Implementation of all Core Client APIs
 *
 */
public class CoreClientImpl extends BaseComponent
{
    private static final String logTag = CoreClientImpl.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly constructed instance.
     */
    private static volatile CoreClientImpl instance = null;
    /**
     * Static and written only by the constructor, so every task uses the context passed on the
     * first getInstance call.
     */
    private static Context appContext;
    /**
     * Shared pool for all async calls; created once in getInstance and checked in execute before
     * each submit.
     */
    private static ThreadPoolExecutor executor;
    private static EventDispatcher helper = null;

    /**
     * Private so construction only happens through getInstance; moduleName and componentName are
     * the inherited fields attached to every telemetry context below.
     */
    private CoreClientImpl(final Context ctx) {
        appContext = ctx;
        moduleName = "coreapi";
        componentName = "core";
    }

    /**
     * Double-checked lock: the first caller creates the instance and the pool (size argument 10)
     * together; later callers get the same instance and their ctx argument is ignored.
     */
    public static CoreClientImpl getInstance(final Context ctx) {
        if (null == instance) {
            synchronized (CoreClientImpl.class) {
                if (null == instance) {
                    instance = new CoreClientImpl(ctx);
                    //Create desire number of threads
                    executor = ExecutorPool.createPool(10, "SDK API Thread Pool");
                }
            }
        }
        return instance;
    }

    /**
     * Parses the request, checks it, runs service discovery and enrollment, and returns the
     * discovery response as JSON with the enrolled client id attached; every failure is raised as
     * CspGeneralException, which getAppInfo turns into an error on the session holder.
     */
    private String getAppInfoSync(final String jsonR) throws CspGeneralException {

        Telemetry telemetry = new Telemetry();
        try{
            ensureSdkReady();
            AppConfig config = new AppConfig();
            // A payload that AppConfig cannot load is rejected before any network work starts.
            if (!config.load(jsonR)) {
                throw new CspGeneralException("AppInfo Seriliazer failed",
                        "AppInfo Seriliazer failed for JSON :" + jsonR);
            }

            // Only the GET op code is accepted, compared case-insensitively, so "get" and "GET"
            // both pass.
            if (!config.getOp().equalsIgnoreCase(OpCode.GET.getValue()))  {
                throw new CspGeneralException("Invalid opCode passed",
                        "Invalid opCode passed :" + jsonR);
            }

            // With extraParams 0 the size check cannot fail, so a non-null map passes as long as
            // every key and value is non-empty; an empty routing map is accepted.
            boolean validParams = validateParams(config.getRoutingParams(), 0);
            if(!validParams) {
                throw new CspGeneralException("Invalid routing params",
                        "Invalid routing params passed :" + jsonR);
            }

            //add the payload to a the telemetry.
            telemetry.setEventContext(config.getAppId(),componentName,moduleName,"McCoreClientImpl.getAppInfoSync");
            // The timing value recorded is the request length in characters.
            telemetry.addTimingValue("McCoreClientImpl.getAppInfoSync",jsonR.length());

            // If dll path passed registor it.
            if(config.getDeviceIdCallback().length() > 0) {
                // Stored only when the request carries a non-empty device-id callback, keyed by
                // the request's app id.
                new DeviceCallbackStore(appContext).storeDllPath(config.getAppId(), config.getDeviceIdCallback());
            }
            // Marked loaded only after all the checks above have passed, just before discovery
            // uses the config.
            config.setLoaded(true);
            ServiceDiscoveryClient sdClient = createServiceDiscovery();
            // The discovery client is given this component as its parent before the request is
            // made.
            sdClient.setParent(this);

            SdResponse sdResponse = sdClient.getServiceDiscoveryWithIds(config);
            // A null response records the SD failure error id before throwing, so the telemetry
            // carries the cause while its success flag stays false.
            if (sdResponse == null) {
                telemetry.trackErrorId(CspErrorId.OE_SD_FAILED.getErrorId(), "SD Failure");
                throw new CspGeneralException("ServiceDiscovery for PP failed",
                        "ServiceDiscovery for PP failed");
            }

            CoreAppIdChecker featuChecker = new CoreAppIdChecker();
            // The offline-enrollment feature flag for this app decides the last argument passed to
            // createEnrollment.
            boolean isOfflineEnabled = featuChecker
                    .isFeatureEnabled(config.getAppId(), CspFeature.OFFLINE_ENROLLMENT);

            BasicEnrollment enrollment = createEnrollment(config.getAppId(), isOfflineEnabled);
            String clientId = enrollment.getClientId();
            // Null and empty client ids are both failures; the error id message records whether
            // offline enrollment was on.
            if(clientId == null || clientId.isEmpty()) {
                telemetry.trackErrorId(CspErrorId.OE_CLIENT_ID_GENERATION_FAILED.getErrorId(),
                        "clientid generation failed and OfflineEnrollment enabled:" + isOfflineEnabled);
                throw new CspGeneralException("Device Id is null or empty", "Device Id is null or empty");
            }

            // Initiate Context Enrollment.
            ContextEnrollmentManager contextEnrollmentManager = new ContextEnrollmentManager(appContext);
            // Runs after the client id check, so context enrollment only starts for requests that
            // passed discovery and basic enrollment.
            contextEnrollmentManager.enrollWithTrigger("1");

            sdResponse.setDeviceId(clientId);
            telemetry.setSuccessFlag(true);

            // The regex \\\\ matches one backslash, so every backslash is removed from the JSON;
            // for example a value serialized as a\/b comes back as a/b.
            return (sdResponse.toJson().replaceAll("\\\\", ""));
        } finally {
            // Flushed on success and on every thrown exception alike.
            telemetry.flush();
        }
    }

    /**
     * Loads the raw event from the header JSON plus the raw body and passes it to the analytics
     * sink; returns false when loading fails or no sink is registered, otherwise the sink's own
     * result.
     */
    private boolean reportRawEventSync(final String jsonHeaders, final String rawData) {
        boolean result = false;
        Telemetry telemetry = new Telemetry();
        try {
            ensureSdkReady();
            LogManager.debug(logTag, "ReportRawEvent called, jsonHeaders=" + jsonHeaders + "& rawData=" + rawData);
            AnalyticsEvent event = new AnalyticsEvent(EventFormat.raw, false);
            if (!event.loadAndSetRaw(jsonHeaders,rawData)) {
                LogManager.error(logTag, "Failed to load event data passed in report client event");
                return result;
            }
            //add the payload to a the telemetry.
            telemetry.setEventContext(event.getApplicationId(),componentName,moduleName,"McCoreClientImpl.reportRawEventSync");
            // The timing value is the combined length of headers and body, for example 40 + 200 =
            // 240.
            telemetry.addTimingValue("McCoreClientImpl.reportRawEventSync",jsonHeaders.length()+ rawData.length());

            // The sink is fetched on each call and may be null, in which case the event is not
            // processed and false is returned.
            AnalyticsProcessor rep = CspManager.getAnalyticsSink();
            if (rep != null) {
                result = rep.process(event);
            }
        } finally {
            telemetry.flush();
        }
        
        return result;
    }

    /**
     * Returns false for a null map, one smaller than extraParams, or any entry whose key or value
     * is null or empty. Example: {"region":"eu"} passes, {"region":""} fails.
     */
    private boolean validateParams(final HashMap<String, String> dataMap, final int extraParams) {
        if(dataMap == null || dataMap.size() < extraParams) {
            return false;
        }
        Set<String> keys = dataMap.keySet();
        for(String key : keys) {
            if(key == null || key.isEmpty() || dataMap.get(key) == null || dataMap.get(key).isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Token path for requests without an auth key and secret. Returns null when any argument is
     * null, which getTokens reports as "No Tokens Retrieved"; throws when the handler returns no
     * tokens.
     */
    private SecurityToken[] retrieveTokens(final String svcName, final String durationStr, final String appId, final String userInfo, final String version) throws CspGeneralException {
        // Initializing the SDK with default values
        if (!DatabaseSetup.isUpgradeRequired(appContext)) {
            DatabaseSetup.initialize(appContext);
        }

        if (svcName == null || durationStr == null || appId == null || userInfo == null
                || version == null) {
            return null;
        }
        // Initializing the SDK with default values
        if (!DatabaseSetup.isUpgradeRequired(appContext)) {
            DatabaseSetup.initialize(appContext);
        }
        TokenHandler handler = new TokenHandler(
                appId, userInfo, version);
        // The request carries the current UTC timestamp, host name and local IP address from
        // DeviceUtils.
        SecurityToken[] tknResponse = handler.requestTokens(svcName, durationStr,
                DeviceUtils.getUtcTimestamp(), DeviceUtils.getHostName(),
                DeviceUtils.getLocalIpAddress());

        if (tknResponse == null) {
            throw new CspGeneralException("No Tokens Retrieved",
                    "No Tokens Retrieved");
        }
        return tknResponse;
    }

    /**
     * Same flow as reportRawEventSync but for one JSON event that is loaded and normalized; here
     * the telemetry success flag mirrors the sink's result.
     */
    private boolean reportEventSync(final String jsonEvent) {
        boolean result = false;
        Telemetry telemetry = new Telemetry();
        try {
            ensureSdkReady();
            LogManager.debug(logTag, "ReportEvent called, eventdata=" + jsonEvent);
            AnalyticsEvent event = new AnalyticsEvent(EventFormat.json, false);
            // A load failure returns false before the telemetry context is set.
            if (!event.loadAndNormalize(jsonEvent, true)) {
                LogManager.error(logTag, "Failed to load event data passed in report client event");
                return result;
            }
            //add the payload to a the telemetry.
            telemetry.setEventContext(event.getApplicationId(),componentName,moduleName,"McCoreClientImpl.reportClientEventSync");
            telemetry.addTimingValue("McCoreClientImpl.reportClientEventSync",jsonEvent.length());

            AnalyticsProcessor rep = CspManager.getAnalyticsSink();
            if (rep != null) {
                result = rep.process(event);
            }
            telemetry.setSuccessFlag(result);
        } finally {
            telemetry.flush();
        }
        return result;

    }


    /**
     * Parses a token request and takes one of two paths: without both an auth key and an auth
     * secret it calls retrieveTokens with version "1"; with both it requests device tokens using
     * the current enrollment id. Returns whatever that path returns, including null.
     */
    private SecurityToken[] getTokensSync(final String inputData) throws CspGeneralException {
        Telemetry telemetry = new Telemetry();
        SecurityToken[] tknResponse;
        try{
            ensureSdkReady();
            TokenRequest gtr = new TokenRequest();
            // A request that does not parse and one missing app id or user info, or with token
            // type -1, both raise the same "No Tokens Retrieved" exception.
            if (!gtr.parse(inputData))
                throw new CspGeneralException("No Tokens Retrieved",
                        "No Tokens Retrieved");

            if (gtr.getAppId() == null || gtr.getAppId().isEmpty()
                    || gtr.getUserInfo() == null || gtr.getUserInfo().isEmpty()
                    || gtr.getTokenType() == -1) {
                throw new CspGeneralException("No Tokens Retrieved",
                        "No Tokens Retrieved");
            }

            //add the payload to a the telemetry.
            telemetry.setEventContext("00000000-0000-0000-0000-000000000000",componentName,moduleName,"McCoreClientImpl.getTokensSync");
            telemetry.addTimingValue("McCoreClientImpl.getTokensSync",inputData.length());

            String svcName = gtr.getServiceName();
            String duration = gtr.getDuration();
            // Either credential being null or empty sends the request down the non-device path.
            if(gtr.getAuthSecret() == null || gtr.getAuthSecret().isEmpty() || gtr.getAuthKey() == null || gtr.getAuthKey().isEmpty()) {

                tknResponse = retrieveTokens(svcName, duration, gtr.getAppId(), gtr.getUserInfo(), "1");
            } else {
                // The device path reads the enrollment id from CspManager and passes it along with
                // the key, secret, token type and scope.
                String dId = CspManager.getInstance(appContext).getEnrollmentId();
                TokenHandler handler = new TokenHandler(
                        gtr.getAppId(), gtr.getUserInfo(), dId, gtr.getAuthKey(), gtr.getAuthSecret(), gtr.getTokenType(), gtr.getScope());
                tknResponse = handler.requestTokensForDevice(svcName,duration,
                        DeviceUtils.getUtcTimestamp(), DeviceUtils.getHostName(),
                        DeviceUtils.getLocalIpAddress(), true);
            }
            // Telemetry counts success only for at least one token, while getTokens itself only
            // checks for null.
            telemetry.setSuccessFlag((tknResponse != null && tknResponse.length > 0));
        } finally {
            telemetry.flush();
        }
        return tknResponse;
    }

    /**
     * Package-private factory used by getAppInfoSync; the third constructor argument is fixed to
     * false.
     */
    BasicEnrollment createEnrollment(String appId, boolean offlineEnrollment) {
        return new BasicEnrollment(appContext, appId, false, offlineEnrollment);
    }

    /**
     * Runs database initialization unless an upgrade is required; each of the four ...Sync workers
     * calls this first.
     */
    void ensureSdkReady() {
        if(!DatabaseSetup.isUpgradeRequired(appContext)) {
            DatabaseSetup.initialize(appContext);
        }
    }

    /**
     * Asynchronous event notification to update SDK state
     */
    public void onReceiveAsync(final EventType event, final Intent intent, final String appId,final PolicyHolder policyHolder) {
        // Runs on the pool: INITIALIZE, DEVICE_REBOOT and LOCALE_CHANGE reinitialize the database
        // without the upgrade check, NETWORK_AVAILABLE drives scheduled tasks and enrollment when
        // a connection is active, and other events do nothing before the holder is reported.
        execute(new Runnable() {
            @Override
            public void run() {
        Telemetry telemetry = new Telemetry();
        try {
            //add the payload to a the telemetry.
            telemetry.setEventContext("00000000-0000-0000-0000-000000000000",componentName,moduleName,"McCoreClientImpl.onReceiveAsync");
            telemetry.addTimingValue("McCoreClientImpl.onReceiveAsync",0);

            switch (event) {
                case INITIALIZE:
                case DEVICE_REBOOT:
                case LOCALE_CHANGE:
                    // Initializing the SDK with default values
                    DatabaseSetup.initialize(appContext);
                    break;
                case NETWORK_AVAILABLE:
                    ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if(connMgr == null) {
                        return;
                    }

                    // Setup runs before the network state is read, so the scheduler and enrollment
                    // calls below come after it.
                    ensureSdkReady();
    
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    // Connected only when there is an active network that reports isConnected; a
                    // null NetworkInfo counts as no network.
                    boolean isConnected = ((networkInfo != null && networkInfo.isConnected())) ? true : false ;
    
                    if (isConnected) {
                        LogManager.info(logTag, "Network Available");
                        // The scheduler is called with an intent aimed at CspScheduledTaskManager,
                        // then enrollment is started with the current network state.
                        TaskScheduler.getInstance(appContext)
                            .onAlarmIntent(appContext, new Intent(appContext, CspScheduledTaskManager.class));
    
                        CspManager.getInstance(appContext)
                            .enroll(DeviceUtils.getNetworkState(appContext));
                    }
                    break;
                    default:
                        break;
            }
    
            // The holder is reported as a success for every event type that reaches this line,
            // including those that did nothing.
            policyHolder.setStatus(true);
            policyHolder.setAsync(true);
            telemetry.setSuccessFlag(true);
            CspManager.getInstance(appContext).handleResult(policyHolder);
        } catch (RuntimeException e) {
            LogManager.error(logTag, "onReceiveAsync failed: " + e);
            policyHolder.setStatus(false);
            policyHolder.setAsync(true);
            CspManager.getInstance(appContext).handleResult(policyHolder);
        } finally {
            telemetry.flush();
        }
            }
        });
    }

    /**
     * Runs a task on the shared pool; when the pool is missing or shut down the task is only
     * logged and not run, so its holder never reaches handleResult.
     */
    void execute(Runnable runnable) {
        if (executor != null && !executor.isShutdown()) {
            // submit captures any exception the task throws in the returned Future, which is
            // discarded here. Each task therefore completes its own holder when it catches an
            // unchecked exception.
            executor.submit(runnable);
        } else {
            LogManager.error(logTag, "Executor service is null or not started");
        }
    }

    /**
     * Completes sessInfo once on the pool: invalid input, empty output, CspGeneralException and
     * RuntimeException all set status false with an error; otherwise the discovery JSON becomes
     * the session token.
     */
    public void getAppInfo(final String inputJson, final SessionInfo sessInfo) {

        execute(new Runnable() {
            @Override
            public void run() {
                if (!DataUtils2.hasText(inputJson)) {
                    sessInfo.setError(CspManager.createError(CspErrorType.INVALID_INPUT, "Invalid Input"));
                    sessInfo.setStatus(false);
                    sessInfo.setAsync(true);
                    CspManager.getInstance(appContext).handleResult(sessInfo);
                } else {
                    try {
                        String output = getAppInfoSync(inputJson);

                        if (!DataUtils2.hasText(output)) {
                            // An empty result is classified as a network error when the device
                            // reports no network, and as a generic API failure otherwise; with a
                            // null context it is always the generic one.
                            if (appContext != null && !NetworkUtils.isNetworkAvailable(appContext)) {
                                sessInfo.setError(CspManager.createError(CspErrorType.NETWORK, "Network Not Available"));
                            } else {
                                sessInfo.setError(CspManager.createError(CspErrorType.CLIENTAPI, "API Failed"));
                            }
                            sessInfo.setStatus(false);
                        } else {
                            sessInfo.setToken(output);
                            sessInfo.setStatus(true);
                        }
                    } catch (CspGeneralException e) {
                        // CspGeneralException is mapped to an error here, using its
                        // description as the message.
                        sessInfo.setError(CspManager.createError(CspErrorType.CLIENTAPI, e.getDescription()));
                        sessInfo.setStatus(false);
                    } catch (RuntimeException e) {
                        LogManager.error(logTag, "getAppInfo failed: " + e);
                        sessInfo.setError(CspManager.createError(CspErrorType.CLIENTAPI, "API Failed"));
                        sessInfo.setStatus(false);
                    }
                    sessInfo.setAsync(true);
                    CspManager.getInstance(appContext).handleResult(sessInfo);
                }

            }
        });

    }

    /**
     * Requires non-empty JSON, then maps reportEventSync's boolean onto configHolder; a false
     * result and an unchecked exception both give the same "Internal Client API error".
     */
    public void reportEvent(final String inputJson, final ConfigHolder configHolder) {

        execute(new Runnable() {
            @Override
            public void run() {
                if (!DataUtils2.hasText(inputJson)) {
                    configHolder.setError(CspManager.createError(CspErrorType.INVALID_INPUT, "Invalid Input"));
                    configHolder.setStatus(false);
                    configHolder.setAsync(true);
                    CspManager.getInstance(appContext).handleResult(configHolder);
                } else {
                    boolean reported;
                    try {
                        reported = reportEventSync(inputJson);
                    } catch (RuntimeException e) {
                        LogManager.error(logTag, "reportEvent failed: " + e);
                        reported = false;
                    }
                    if(reported) {
                        configHolder.setStatus(true);
                    } else {
                        configHolder.setError(CspManager.createError(CspErrorType.CLIENTAPI, "Internal Client API error"));
                        configHolder.setStatus(false);
                    }

                    configHolder.setAsync(true);
                    CspManager.getInstance(appContext).handleResult(configHolder);
                }

            }
        });
    }

    /**
     * Requires non-empty JSON; a null array from getTokensSync and an unchecked exception give "No
     * Tokens Retrieved", while a CspGeneralException's description becomes the error text.
     */
    public void getTokens(final String inputJson, final SecurityTokenHolder secHolder) {

        execute(new Runnable() {
            @Override
            public void run() {
                if (!DataUtils2.hasText(inputJson)) {
                    secHolder.setError(CspManager.createError(CspErrorType.INVALID_INPUT, "Invalid Input"));
                    secHolder.setStatus(false);
                    secHolder.setAsync(true);
                    CspManager.getInstance(appContext).handleResult(secHolder);
                } else {
                    try {
                        // Only null is treated as failure here, so an empty array is stored and
                        // reported as a success.
                        SecurityToken[] tokens = getTokensSync(inputJson);

                        if (tokens == null) {
                            secHolder.setError(CspManager.createError(CspErrorType.CLIENTAPI, "No Tokens Retrieved"));
                            secHolder.setStatus(false);
                        } else {
                            secHolder.setTokens(tokens);
                            secHolder.setStatus(true);
                        }
                    } catch (CspGeneralException e) {
                        ErrorDetails err = CspManager.createError(CspErrorType.CLIENTAPI, e.getDescription());
                        secHolder.setError(err);
                        secHolder.setStatus(false);
                    } catch (RuntimeException e) {
                        LogManager.error(logTag, "getTokens failed: " + e);
                        secHolder.setError(CspManager.createError(CspErrorType.CLIENTAPI, "No Tokens Retrieved"));
                        secHolder.setStatus(false);
                    }
                    secHolder.setAsync(true);
                    CspManager.getInstance(appContext).handleResult(secHolder);
                }
            }
        });

    }

    /**
     * Both headers and body must have text; otherwise the flow matches reportEvent, with
     * reportRawEventSync as the worker.
     */
    public void reportRawEvent(final String jsonHeaders, final String rawEvents, final StatusHolder statusHolder) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (!DataUtils2.hasText(jsonHeaders) || !DataUtils2.hasText(rawEvents)) {
                    statusHolder.setError(CspManager.createError(CspErrorType.INVALID_INPUT, "Invalid Input"));
                    statusHolder.setStatus(false);
                    statusHolder.setAsync(true);
                    CspManager.getInstance(appContext).handleResult(statusHolder);
                } else {
                    boolean reported;
                    try {
                        reported = reportRawEventSync(jsonHeaders, rawEvents);
                    } catch (RuntimeException e) {
                        LogManager.error(logTag, "reportRawEvent failed: " + e);
                        reported = false;
                    }
                    if(reported) {
                        statusHolder.setStatus(true);
                    } else {
                        statusHolder.setError(CspManager.createError(CspErrorType.CLIENTAPI, "Internal Client API error"));
                        statusHolder.setStatus(false);
                    }

                    statusHolder.setAsync(true);
                    CspManager.getInstance(appContext).handleResult(statusHolder);
                }
            }
        });
    }

    /**
     * Checks appId with DatabaseSetup.isValidLength and key for text before calling the
     * synchronous setEnrollmentData; a false result and an unchecked exception both give an "API
     * Failed" error.
     */
    public void setEnrollmentDataAsync(final String appId, final String key, final boolean value, final DataHolder dataHolder) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (!DatabaseSetup.isValidLength(appId) || !DataUtils2.hasText(key)) {
                    dataHolder.setError(CspManager.createError(CspErrorType.INVALID_INPUT, "Invalid Input"));
                    dataHolder.setStatus(false);
                    dataHolder.setAsync(true);
                    CspManager.getInstance(appContext).handleResult(dataHolder);
                } else {
                    boolean result;
                    try {
                        result = setEnrollmentData(appId, key, value);
                    } catch (RuntimeException e) {
                        LogManager.error(logTag, "setEnrollmentData failed: " + e);
                        result = false;
                    }
                    if(!result) {
                        dataHolder.setError(CspManager.createError(CspErrorType.CLIENTAPI, "API Failed"));
                    }

                    dataHolder.setStatus(result);
                    dataHolder.setAsync(true);
                    CspManager.getInstance(appContext).handleResult(dataHolder);
                }
            }
        });
    }

    /**
     * Public and synchronous; unlike the Sync workers it does not call ensureSdkReady and returns
     * the result of a new ContextEnrollmentManager's setEnrollmentData.
     */
    public boolean setEnrollmentData(final String appId,final String key,final boolean value) {
        boolean result = false;
        Telemetry telemetry = new Telemetry();
        try {
            //add the payload to a the telemetry.
            telemetry.setEventContext(appId,componentName,moduleName,"McCoreClientImpl.setEnrollmentData");
            // The key's length is read here, so key must be non-null; setEnrollmentDataAsync
            // ensures this with its hasText check before calling.
            telemetry.addTimingValue("McCoreClientImpl.setEnrollmentData",key.length());

            ContextEnrollmentManager contextEnrollmentManager = new ContextEnrollmentManager(appContext);
            result =  contextEnrollmentManager.setEnrollmentData(appId,key,value);
            telemetry.setSuccessFlag(result);
        } finally {
            telemetry.flush();
        }

        return  result;
    }

    /**
     * Package-private factory returning a new discovery client on each call, built from the stored
     * context.
     */
    ServiceDiscoveryClient createServiceDiscovery() {
        return new ServiceDiscoveryClient(appContext);
    }
}
