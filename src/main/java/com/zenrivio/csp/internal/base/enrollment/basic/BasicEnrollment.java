/*
 * Obtains this device's enrollment record, which holds a client id and a token. It either returns
 * the stored copy or brings it up to date with the enrollment servers. getCspEnrollInfo is the
 * entry point. It resolves server URLs, reads an optional nonce limit from policy, and then, under
 * a lock shared by every instance, chooses one of three paths. The paths are basic sync
 * (/SyncClientId), offline registration (/RegisterOffline), or local offline id generation. Each
 * success overwrites the stored enrollment and clears the nonce store. Nonces chain successive
 * sync attempts so the server can relate a request to earlier ones.
 */
package com.zenrivio.csp.internal.base.enrollment.basic;

import android.content.Context;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.enrollment.CspEnrollStatus;
import com.zenrivio.csp.internal.base.enrollment.DeviceCallbackStore;
import com.zenrivio.csp.internal.base.enrollment.DeviceInfoStore;
import com.zenrivio.csp.internal.base.enrollment.DeviceNonceStore;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentInfo;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentToken;
import com.zenrivio.csp.internal.base.enrollment.offline.OfflineClientIdGenerator;
import com.zenrivio.csp.internal.base.errorexception.CspErrorId;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.errorexception.ErrorInfoSerializerType;
import com.zenrivio.csp.internal.base.errorexception.NetworkErrorFactory;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.logging.AnalyticsLogger;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyData;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.request.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.internal.constants.RESTErrors;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class BasicEnrollment extends BaseComponent {

    private final static String logTag = BasicEnrollment.class.getSimpleName();
    private Context context;
    private String appId;
    private int maxNonces;
    /**
     * Stays false unless the four-argument constructor enables it; when false, a failed first
     * enrollment returns null instead of creating a local offline id.
     */
    private boolean generateOffline = false;
    /**
     * Written by syncWithServer only when a post throws; handleBasicSync reads it back to choose
     * between offline sync and failure analytics.
     */
    private ErrorDetails lastError;
    private boolean fromCache;
    /**
     * Despite the name, getCspEnrollInfo fills this with the discovered server base URLs, and
     * syncWithServer posts to each in turn.
     */
    ArrayList<String> appIds;
    /**
     * Static and fair, so all instances in the process take turns on the load-decide-store
     * sequence, in arrival order.
     */
    private final static ReentrantLock lock = new ReentrantLock(true);

    public BasicEnrollment(Context context)
    {
        this(context,"YOUR_INTERNAL_APP_ID");
    }

    public BasicEnrollment(Context context, String appId)
    {
        this(context,appId,false,false);
    }

    public BasicEnrollment(Context context, String appId, boolean fromCache)
    {
        this(context,appId,fromCache,false);
    }

    /**
     * A null or empty appId falls back to the fixed default id; maxNonces starts at 10 until
     * policy overrides it.
     */
    public BasicEnrollment(Context context, String appId, boolean fromCache,boolean genoffline)
    {
        this.context = context;
        if(appId == null || appId.isEmpty())
            appId = "YOUR_INTERNAL_APP_ID";
        this.appId = appId;
        this.moduleName = "basicenroll";
        this.maxNonces = 10;
        this.generateOffline = genoffline;
        this.fromCache = fromCache;
        appIds = new ArrayList<String>();
    }

    /**
     * Posts the nonce chain to /SyncClientId and on success stores an ENROLLED record. An
     * EnrollmentMismatchError from the backend means the old id was generated offline, so the flow
     * switches to offline registration. Other failures are reported to analytics, and null is
     * returned.
     */
    private EnrollmentInfo handleBasicSync(String oldClientId, String looseNonceId, long startTime) {
        EnrollmentToken token = null;
        String path = "/SyncClientId";
        String reqbody = buildNonceBody(oldClientId, looseNonceId);
        token = syncWithServer(path, reqbody);
        if ( token == null ) {
            LogManager.error(logTag, "HandleBasicSync failed");

            // Re-reads the field that syncWithServer may have just set; if no post threw, this may
            // still hold an error from an earlier call.
            lastError = getLastError();

            if (lastError != null
                    && lastError.getSerializer(ErrorInfoSerializerType.CSP_BACKEND) != null
                    && lastError.getSerializer(ErrorInfoSerializerType.CSP_BACKEND).getErrorCode() != null) {
                // The error code is compared case-insensitively with the enum name, so any casing
                // the server sends matches.
                if (lastError.getSerializer(ErrorInfoSerializerType.CSP_BACKEND).getErrorCode()
                                .equalsIgnoreCase(RESTErrors.EnrollmentMismatchError.toString())) {
                    LogManager.error(logTag,
                            "This clientid is offline generated and has not been registered. So try offline sync " + oldClientId);
                    return handleOfflineSync(oldClientId, looseNonceId, startTime);
                } else {
                    // A missing HTTP status becomes an empty string so the analytics message never
                    // shows the text "null".
                    String httpstatuscode = lastError.getAttribute("HTTPSTATUSCODE");
                    if (null == httpstatuscode) {
                        httpstatuscode = "";
                    }

                    CspErrorType etype = lastError.getErrorType();
                    if (etype == null) {
                        etype = CspErrorType.UNKNOWN;
                    }
                    AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(context);
                    String exceptionMsg = String.format(
                            "Enrollment Failed.Appid=%s ErrorType=%d Error=%s httpstatus=%s", appId,
                            etype.getCode(), etype.getDescription(), httpstatuscode);
                    analyticsLogger.logException(logTag, exceptionMsg);
                }
            }
        } else {
            // The record is stored before nonces are deleted, so the next sync starts a fresh
            // chain with the new token's nonce.
            EnrollmentInfo info = new EnrollmentInfo();
            info.setToken(token);
            info.setStatus(CspEnrollStatus.ENROLLED.getValue());
            info.setLastEnrollTime(DeviceUtils.getUnixTimeSeconds());
            DeviceInfoStore store = new DeviceInfoStore(context);
            store.storeEnrollment(info);

            //delete nonces if any
            DeviceNonceStore nonceStore = new DeviceNonceStore(context);
            nonceStore.deleteAll();

            // An empty old id means a first enrollment, so only a real change of id counts as a
            // flip to report to analytics and to the modules registered in DeviceCallbackStore.
            if (oldClientId != null && !oldClientId.isEmpty() && !oldClientId.equalsIgnoreCase(token.getClientId()))
            {
                //report the device id change and notify the registered modules
                AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(context);
                String exceptionMsg = String.format("device id flipped old:%s new:%s",
                        oldClientId, token.getClientId());
                analyticsLogger.logException(logTag, exceptionMsg);
                DeviceCallbackStore dcbstore = new DeviceCallbackStore(context);
                ArrayList<String> modules = dcbstore.loadDllPaths();
                if(modules != null)
                {
                    for (String modulename : modules) {
                        CspManager.sendDeviceIdChange(modulename, token.getClientId());
                    }
                }
            }
            return info;
        }

        return null;
    }

    /**
     * Builds the JSON body for /SyncClientId. prev_nonce is the sibling nonce followed by the
     * nonces stored under it, and next_nonce is a fresh UUID or, once the list is full, a reused
     * one.
     */
    private String buildNonceBody(String clientId, String siblingNonce) {
        EnrollmentRequest request = new EnrollmentRequest();
        String preNonce = "";
        String newNonce;

        // An empty string is still set, so only null leaves client_id to the request's "" default.
        if ( null != clientId ) {
            request.setClientId(clientId);
        }

        if(null == siblingNonce)
        {
            siblingNonce = "";
        }

        // With no sibling nonce, only a random next_nonce is sent and nothing is stored, because
        // there is no key to store it under.
        if(siblingNonce.isEmpty()) {
            //probably enrolling for the first time
            LogManager.info(logTag, "lastSeenNonce empty, probably first time enrollment");
            newNonce = UUID.randomUUID().toString();
            request.setNextNonce(newNonce);
        }
        else {
            DeviceNonceStore nonceStore = new DeviceNonceStore(context);
            // A null result from the store is treated the same as an empty list.
            ArrayList<String> nonceList = nonceStore.loadNonces(siblingNonce);
            if(nonceList == null)
                nonceList = new ArrayList<String>();
            //prepend siblingNonce string
            nonceList.add(0, siblingNonce);

            // Example with maxNonces 10: a sibling plus 3 stored nonces gives size 4, so
            // prev_nonce holds all 4 and a new UUID is stored under the sibling, growing the list
            // by one next time.
            if (nonceList.size() < maxNonces) {
                preNonce = DataUtils2.joinList(nonceList,",");
                request.setPrevNonce(preNonce);

                //store the new nonce against the sibling nonce
                newNonce = UUID.randomUUID().toString();
                request.setNextNonce(newNonce);
                nonceStore.storeNonce(siblingNonce,newNonce);
            } else
            {
                //add last item of nonceList as next nonce
                LogManager.info(logTag, String.format("reached maxnonce count %d . so trimming",maxNonces));

                //send only the first half and the last half of the nonce list as previous nonces
                newNonce = nonceList.get(nonceList.size() - 1);
                // At the limit, no new nonce is created or stored; the newest existing nonce is
                // sent again as next_nonce, so the stored list stops growing.
                request.setNextNonce(newNonce);
                // Example: maxNonces 10 and list size 12 gives indices 0–4 plus 7–11, so 10 nonces
                // are sent. With maxNonces 7, 3 come from the front and 4 from the back. Because
                // size is at least maxNonces, the two parts never overlap.
                int halfmaxnonce = (maxNonces/2);
                List<String> firsthalf = new ArrayList<String>(nonceList.subList(0,halfmaxnonce));
                if (maxNonces % 2 != 0)
                    halfmaxnonce++;
                int startIndex = nonceList.size() - halfmaxnonce;
                int endIndex = nonceList.size();
                List<String> lasthalf = nonceList.subList(startIndex,endIndex);
                firsthalf.addAll(lasthalf);
                preNonce =  DataUtils2.joinList(firsthalf, ",");
                request.setPrevNonce(preNonce);
            }
        }

        return request.toJson();
    }


    /**
     * Tries each discovered URL in order and returns the first token that loads from a response.
     * It returns null when every URL is skipped, fails to parse, or throws.
     */
    private EnrollmentToken syncWithServer(String resource, String reqbody)
    {
        EnrollmentToken token = null;
        ArrayList<String> urls = getAppIds();
        for(String url: urls)
        {
            // Skips blank entries and the literal text "null", which can appear when a URL was
            // built from a null value.
            if (url == null || url.isEmpty() || url.compareToIgnoreCase("null") == 0)
                continue;

            CspHttpClient sender = createHttpRequestSender();
            sender.setParent(this);
            try {
                // The response body is read through getStatusMessage and parsed as the token JSON.
                String respjson = sender.post(url + resource, reqbody, "application/json", "YOUR_INTERNAL_APP_ID").getStatusMessage();
                token = new EnrollmentToken();
                // A response that does not parse is not recorded in lastError; the loop just moves
                // to the next URL.
                if (token.load(respjson)) {
                    LogManager.error(logTag, "SyncWithServer passed for " + resource);
                    break;
                } else {
                    token = null;
                }
            }  catch (Exception e) {
                LogManager.error(logTag, "Exception in getFromServer :" + e.getMessage());
                token = null;
                // The error is built from the sender's last response, so the HTTP status and
                // backend error code are available to handleBasicSync.
                lastError = NetworkErrorFactory.fromNetworkResponse(sender.getResponse(),appId, ServerNames.SERVER_BASIC_ENROLLMENT.toString());
            }
        }

        if(token == null)
            LogManager.error(logTag, "SyncWithServer failed for " + resource);

        return token;
    }

    /**
     * Registers an offline-generated id with the server, sending the stored nonce as next_nonce,
     * and stores the result as REGISTERED. It returns null without any network call if the id or
     * nonce is missing, for example on a first enrollment where both are "".
     */
    private EnrollmentInfo handleOfflineSync(String offlineId, String nonce, long startTime) {
        EnrollmentInfo info = null;
        boolean bRet=true;
        if(offlineId == null || offlineId.isEmpty() || nonce == null || nonce.isEmpty())
        {
            bRet=false;
            LogManager.error(logTag,"clientid is empty.So we cant do offline sync.");
        }
        if(bRet) {
            EnrollmentRequest request = new EnrollmentRequest();
            request.setClientId(offlineId);
            request.setNextNonce(nonce);
            EnrollmentToken token = null;
            String path = "/RegisterOffline";
            String reqbody = request.toJson();
            token = syncWithServer(path, reqbody);
            if ( token == null ) {
                LogManager.error(logTag, "HandleOfflineSync failed");
            } else {
                info = new EnrollmentInfo();
                info.setToken(token);
                // REGISTERED is neither OFFLINE nor, until it expires, due for sync, so later
                // calls return this record without contacting the server.
                info.setStatus(CspEnrollStatus.REGISTERED.getValue());
                info.setLastEnrollTime(DeviceUtils.getUnixTimeSeconds());
                DeviceInfoStore store = new DeviceInfoStore(context);
                store.storeEnrollment(info);

                //delete nonces if any
                DeviceNonceStore nonceStore = new DeviceNonceStore(context);
                nonceStore.deleteAll();

                //send analytics here
                AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(context);
                // Time taken is now minus startTime in seconds. For an offline record, startTime
                // is its last enroll time, so 1000 to 1600 reports 600; a first enrollment passes
                // 0, giving the raw timestamp.
                String exceptionMsg = String.format("clientid status is synced.clientid=%s timetaken=%s",
                        token.getClientId(), String.valueOf(info.getLastEnrollTime() - startTime));
                analyticsLogger.logExceptionWithDetail(logTag, exceptionMsg, CspErrorId.OE_CLIENT_ID_SYNCED.getErrorId());
            }
        }
        return info;
    }

    /**
     * Exceptions from the generator are logged and treated like a null token; only a non-null
     * token is stored, with status OFFLINE.
     */
    private EnrollmentInfo generateOffline2() {
        EnrollmentInfo info = null;
        OfflineClientIdGenerator generator = createOfflineGenerator();
        EnrollmentToken token = null;
        try {
            token =  generator.generateOfflineClientId();
        }
        catch (Exception e){
            LogManager.error(logTag, "Exception in generateOffline() :" + e.getMessage());
        }

        if ( token == null ) {
            LogManager.error(logTag, "GenerateOffline failed");
        } else {
            info = new EnrollmentInfo();
            info.setToken(token);
            info.setLastEnrollTime(DeviceUtils.getUnixTimeSeconds());
            // OFFLINE status makes every later non-cached getCspEnrollInfo call try
            // handleOfflineSync first.
            info.setStatus(CspEnrollStatus.OFFLINE.getValue());
            DeviceInfoStore store = new DeviceInfoStore(context);
            store.storeEnrollment(info);

            //delete nonces if any
            DeviceNonceStore nonceStore = new DeviceNonceStore(context);
            nonceStore.deleteAll();
        }

        return info;
    }

    public ArrayList<String> getAppIds(){
        return appIds;
    }

    /**
     * Goes through getCspEnrollInfo, so unless fromCache is set, this can make network calls and
     * take the shared lock. It returns null when no enrollment is available.
     */
    public String getClientId(){
        String clientId = null;

        EnrollmentInfo info = getCspEnrollInfo();

        if(info != null && info.getToken() != null) {
            // Logs an analytics event on each read while the id is still offline, but returns the
            // id anyway.
            if (info.getStatus() != null && info.getStatus().equals(CspEnrollStatus.OFFLINE.getValue())) {
                //get analytics on the event that we are still offline
                AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(context);
                String exceptionMsg = "clientid status is still offline " + info.getToken().getClientId();
                analyticsLogger.logExceptionWithDetail(logTag, exceptionMsg, CspErrorId.OE_CLIENT_ID_OFFLINE.getErrorId());
            }

            clientId = info.getToken().getClientId();
        } else {
            LogManager.error(logTag, "getCspEnrollInfo failed");
        }
        return clientId;
    }


    public EnrollmentInfo getCspEnrollInfo() {
        EnrollmentInfo returnStatus = null;

        // This first load serves only the fromCache path; the record used for decisions is
        // reloaded under the lock.
        DeviceInfoStore store = createEnrollmentStore();
        returnStatus = store.loadEnrollment();

        //return the stored enrollment without any network operations
        if(fromCache){
           LogManager.info(logTag, "returning from cache");
           return returnStatus;
        }

        ServiceDiscoveryClient urlResolver = createUrlResolver();
        urlResolver.setParent(this);
        ArrayList<String> urls = null;
        urls = urlResolver.getServerUrlList("YOUR_INTERNAL_APP_ID", "get", ServerNames.SERVER_BASIC_ENROLLMENT.toString());
        // Without server URLs, null is returned even if a stored enrollment exists.
        if(urls == null || urls.size() == 0) {
            LogManager.error(logTag, "Failed to get basic enrollment url");
            return null;
        }

        // Get policy data from policy module
        PolicyClient polClient = createPolicyClient();
        polClient.setParent(this);
        PolicyResult polData =  polClient.getSerializedPolicy("YOUR_INTERNAL_APP_ID", PolicyLookup.cacheServerThenDefault);
        if(polData != null && polData.getPolicyData() != null) {
            PolicyData data = polData.getPolicyData();
            int maxnonces = data.getParams().getMaxNonces();
            if(maxnonces > 0)
                maxNonces = maxnonces;
        }

        // Reading, deciding and storing happen under one lock, so concurrent callers do not both
        // enroll and overwrite each other's record or nonces.
        lock.lock();
        try {
            // Reloaded inside the lock so a record stored by another thread while this one waited
            // is seen and not redone.
            returnStatus = store.loadEnrollment();
            String oldClientId = returnStatus == null ? "" : returnStatus.getToken().getClientId();
            String looseNonceId = returnStatus == null ? "" : returnStatus.getToken().getNonce();
            appIds = urls;


            // No record leads to basic sync, then optional offline generation. An OFFLINE record
            // leads to an offline registration attempt. Any other record is re-synced only when
            // expired. In the last two cases a failed network step keeps the stored record.
            if (returnStatus == null) {
                //returnStatus is empty, so first lets try basic sync if possible otherwise generate offline
                LogManager.info(logTag, "clientid empty.so trying basicsyn");
                returnStatus = handleBasicSync(oldClientId, looseNonceId, 0L);
                //if basic handshake fails, generate an offline clientid when allowed
                if (returnStatus == null && generateOffline) {
                    LogManager.info(logTag, "going to generate offline.");
                    returnStatus = generateOffline2();
                }
            } else if (returnStatus.getStatus() != null && returnStatus.getStatus().equalsIgnoreCase(CspEnrollStatus.OFFLINE.getValue())) {
                //initiate offline sync if possible
                EnrollmentInfo info = handleOfflineSync(oldClientId, looseNonceId,returnStatus.getLastEnrollTime());
                //if this attempt fails, continue with the last known offline clientid
                if (info != null) {
                    returnStatus = info;
                }
            } else {
                //so we already have an enrollment item
                //if it has expired, we need to basic sync with server again
                LogManager.info(logTag, "enrollstatus=" + returnStatus.getStatus());
                // Uses the stored token's id and nonce, so the request carries the previous nonce
                // chain.
                if (returnStatus.isExpired()) {
                    LogManager.info(logTag, "already expired.so going for enrollment");
                    EnrollmentInfo info = handleBasicSync(oldClientId, looseNonceId,returnStatus.getLastEnrollTime());
                    //if the new enrollment fails, continue with the cached token instead of returning null
                    if (info != null) {
                        returnStatus = info;
                    }
                } else {
                    LogManager.info(logTag, "looks enrolldata is good.");
                }
            }
        }finally {
            lock.unlock();
        }

        return returnStatus;
    }

    /**
     * Holds only the error from the most recent post that threw; successful calls do not clear it.
     */
    public ErrorDetails getLastError() {
        return lastError;
    }

    //Factory methods for the collaborators used in this class
    ServiceDiscoveryClient createUrlResolver() {
        // These creators are package-private and non-final, so a subclass in this package can swap
        // in its own collaborators.
        return new ServiceDiscoveryClient(context);
    }

    CspHttpClient createHttpRequestSender() {
        return new CspHttpClient(context, appId, ServerNames.SERVER_BASIC_ENROLLMENT.toString());
    }

    DeviceInfoStore createEnrollmentStore() {
        return new DeviceInfoStore(context);
    }

    OfflineClientIdGenerator createOfflineGenerator() {
        return new OfflineClientIdGenerator(context);
    }

    PolicyClient createPolicyClient() {
        return new PolicyClient(context, true);
    }


}
