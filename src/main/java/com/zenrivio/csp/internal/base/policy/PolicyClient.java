/*
 * Fetches, caches and returns per-app policy documents, combining a local PolicyStore cache,
 * policy servers found through service discovery, and built-in defaults from CoreAppIdChecker.
 * getPolicy is the main entry: under a process-wide fair lock it either answers from cache alone
 * (cache and cacheThenDefault lookups) or runs getPolicyWithFallback, which loads the cache and,
 * when it is missing or stale, asks each discovered server in turn, sending the cached etag. A
 * policy received or confirmed by 304 is written back to the store and, when notifyRefresh is set,
 * announced as two policyrefresh events. HTTP failures record lastError, whose 404 status lets
 * fallbackToMdc request the empty app id's policy and store it under the requested id.
 * getSerializedPolicy and getRawPolicy layer JSON combining and cache-then-server retries on top
 * of getPolicy.
 */
package com.zenrivio.csp.internal.base.policy;

import android.content.Context;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.analytics.store.EventStore;
import com.zenrivio.csp.internal.base.analytics.store.StagingEventStore;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.errorexception.CspHttpException;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.errorexception.NetworkErrorFactory;
import com.zenrivio.csp.internal.base.eventcache.EventDispatcher;
import com.zenrivio.csp.internal.base.eventcache.EventIdentity;
import com.zenrivio.csp.internal.base.eventcache.EventPacket;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.http.HttpHeaderUtils;
import com.zenrivio.csp.internal.base.http.HttpResponse2;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.request.AppStateStore;
import com.zenrivio.csp.internal.base.request.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class PolicyClient extends BaseComponent {
    /**
     * Static and fair, so all instances take turns through getPolicy in arrival order; it stays
     * held across network calls and store writes.
     */
    private static final ReentrantLock LOCK = new ReentrantLock(true);
    /**
     * When false, shouldFetchStale rejects every stale result, so getPolicy returns fresh data, a
     * default or null instead; the two-argument constructor sets it true.
     */
    private boolean allowStale;
    private Context context;
    /**
     * Assigned only on an HTTP failure or an invalid app id and never cleared here, so an error
     * from an earlier call can still steer fallbackToMdc and is what getError reports.
     */
    private ErrorDetails lastError;
    private boolean notifyRefresh;

    /**
     * @param context       App context
     * @param notifyRefresh whether policy refresh events are posted after a policy is stored
     */
    public PolicyClient(Context context, boolean notifyRefresh) {
        this(context, notifyRefresh, true);
    }

    public PolicyClient(Context context, boolean notifyRefresh, boolean allowStale) {
        this.context = context;
        this.notifyRefresh = notifyRefresh;
        this.allowStale = allowStale;
        this.moduleName = "policy";
    }

    /**
     * Tries the discovered servers in list order and returns the first non-null result from
     * fetchFromServer, or null when there are no servers or every attempt fails. Stored params
     * form the request body; blank device type, OS and locale are filled from the device, and
     * appId is always overwritten with the requested one.
     */
    private PolicyResult fetchFromServers(String appId, PolicyResult cachedPolicy) {
        PolicyResult result = null;
        ArrayList<String> serverList = getPolicyServers(appId);

        if (serverList != null && serverList.size() != 0) {
            PolicyStore policyStore = new PolicyStore(this.context);
            PolicyParams params = policyStore.loadParams(appId);

            // A missing params record is not fatal: an empty PolicyParams is filled with device
            // values below.
            if (params == null) {
                LogManager.info("CspPolicyClientV2", String.format("unable to get policy params for appid %s ", appId));
                params = new PolicyParams();
            }

            if (params.getDeviceType() == null || params.getDeviceType().isEmpty()) {
                params.setDeviceType(DeviceUtils.getDeviceType(this.context));
            }

            if (params.getDeviceOs() == null || params.getDeviceOs().isEmpty()) {
                params.setDeviceOs(DeviceUtils.getOsVersion());
            }

            if (params.getLocation() == null || params.getLocation().isEmpty()) {
                params.setLocation(DeviceUtils.getLocale());
            }


            params.setAppId(appId);
            for (String serverUrl : serverList) {
                // Entries that are null, empty or the text "null" in any letter case are skipped,
                // so a list holding only such entries yields null.
                if (serverUrl == null || serverUrl.isEmpty() || serverUrl.compareToIgnoreCase("null") == 0) {
                    continue;
                }

                result = fetchFromServer(serverUrl, params,
                        cachedPolicy);

                // The first success ends the loop and later servers are not contacted;
                // fetchFromServer has already passed the result to storePolicy.
                if (result != null) {
                    LogManager.info("CspPolicyClientV2", "got policy for appid %s" + appId);
                    break;
                }
            }

        } else {
            result = null;
            LogManager.error("CspPolicyClientV2", "unable to get policy servers");
        }

        return result;
    }

    /**
     * Posts the params JSON to the server's Policy/GetConfig path with the cached etag in
     * If-None-Match. Returns null on a CspHttpException, an empty body, unparsable JSON, or a 304
     * with no cached policy; any other result has gone through storePolicy first. Other exception
     * types are not caught here and propagate to getPolicy.
     */
    private PolicyResult fetchFromServer(String serverUrl, PolicyParams params, PolicyResult cachedPolicy) {
        PolicyResult result = null;

        CspHttpClient cspHttpClient = new CspHttpClient(context, params.getAppId(), ServerNames.SERVER_POLICY.toString());
        cspHttpClient.enableTracking();

        try {
            // serverUrl is used as a plain prefix with no separator added, so each discovered URL
            // must already end with one.
            String url = serverUrl + "Policy/GetConfig";

            String paramString = params.toJson();

            // Making the call to the server
            String etag = "";
            if (cachedPolicy != null) {
                etag = cachedPolicy.getEtag();
            }
            // getEtag may return null; an empty header value then stands for having no etag, which
            // is also what a first fetch with no cache sends.
            if (null == etag) {
                etag = "";
            }

            cspHttpClient.addHeader("If-None-Match", etag);

            HttpResponse2 response = cspHttpClient.post(url, paramString, "application/json", params.getAppId());

            PolicyResult policyResult = null;

            // A 304 when nothing is cached leaves policyResult null, so null is returned and
            // fetchFromServers moves on to the next server.
            if (response.getStatusCode() == 304) {
                /************************************************************
                 * NOTE : Server returns 304 Not modified if there is no update for the incoming etag.
                 *************************************************************/
                if (cachedPolicy != null) {
                    // Renewing the timestamp and clearing the expired flag means the reused cached
                    // copy is saved as if just fetched.
                    cachedPolicy.setTimestamp(String.valueOf(DeviceUtils.getUnixTimeSeconds()));
                    cachedPolicy.setExpired(false);
                    policyResult = cachedPolicy;
                }
            } else {
                // The policy body is read from the response's status message value.
                String rawPolicy = response.getStatusMessage();

                if (rawPolicy != null && rawPolicy.isEmpty()) {
                    LogManager.error("CspPolicyClientV2", "Failed to retrieve HTTP body for policy file request");
                    return result;
                }
                PolicyData policyData = new PolicyData();
                if (policyData.loadFromJson(rawPolicy)) {
                    policyResult = new PolicyResult(params.getAppId(), rawPolicy, policyData, String.valueOf(DeviceUtils.getUnixTimeSeconds()));

                    // Keeping the response etag lets the next request for this app receive a 304
                    // when nothing changed.
                    policyResult.setEtag(HttpHeaderUtils.getEtag(response.getHeaders()));
                } else {
                    LogManager.error("CspPolicyClientV2", "Failed to deserialize the received policy from server");
                }
            }

            if (policyResult != null) {
                // Runs for both the 304 and the full-body paths, so a 304 also rewrites the stored
                // row with the new timestamp.
                storePolicy(params.getAppId(), policyResult);
                result = policyResult;
            }

        } catch (CspHttpException ex) {
            // The error details come from the client's last response; fallbackToMdc later reads
            // their HTTPSTATUSCODE attribute.
            if (ex != null) {
                LogManager.error("CspPolicyClientV2", String.format("REST call failed, %s", ex.getMessage()));
                lastError =
                        NetworkErrorFactory.fromNetworkResponse(cspHttpClient.getResponse(), params.getAppId(), ServerNames.SERVER_POLICY.toString());
            }
        }

        return result;
    }

    /**
     * Writes raw policy, timestamp and etag to PolicyStore, then, with notifyRefresh, posts a
     * "core" policyrefresh packet carrying the raw policy under appId and an "internal" one with
     * an empty event app id carrying appId as data. An empty appId, raw policy or timestamp skips
     * both the store write and the events, while callers still return the result.
     */
    private void storePolicy(String appId, PolicyResult result) {
        LogManager.info("CspPolicyClientV2", "storing policy for appid " + appId);

        if (appId.isEmpty()
                || result.getRawPolicy().isEmpty()
                || result.getTimestamp().isEmpty()) {
            LogManager.error("CspPolicyClientV2",
                    String.format("invalid input passed for appid=%s time=%s", appId, result.getTimestamp()));
            return;
        }

        PolicyStore policyStore = new PolicyStore(this.context);
        policyStore.storePolicy(appId, result.getRawPolicy(), result.getTimestamp(), result.getEtag());

        if (this.notifyRefresh) {
            LogManager.info("CspPolicyClientV2", "posting policy referesh for appid" + appId);
            EventPacket packet = new EventPacket();

            packet.setData(result.getRawPolicy());

            EventIdentity identity = new EventIdentity();

            identity.setEventAppId(appId);
            identity.setCategory("core");
            identity.setEventId("policyrefresh");

            packet.setIdentity(identity);
            packet.setIntentFilter("");

            EventDispatcher.getInstance(this.context).handlePacket(packet);

            // fire internal event
            LogManager.info("CspPolicyClientV2", "internal policy referesh for appid " + appId);
            EventPacket packet2 = new EventPacket();

            packet2.setData(appId);

            EventIdentity identity2 = new EventIdentity();

            identity2.setEventAppId("");
            identity2.setCategory("internal");
            identity2.setEventId("policyrefresh");

            packet2.setIdentity(identity2);
            packet2.setIntentFilter("");

            EventDispatcher.getInstance(this.context).handlePacket(packet2);
        }
    }

    /**
     * A stale result may be returned only when allowStale is true and the stored policy data is
     * not the built-in default according to CoreAppIdChecker, so a default that was saved is never
     * served as stale data.
     */
    private boolean shouldFetchStale(String appId, PolicyResult result) {
        boolean bRet = true;

        if (!this.allowStale) {
            return false;
        }

        CoreAppIdChecker appIdChecker = new CoreAppIdChecker();

        if (appIdChecker.isDefaultPolicySet(result.getPolicyData())) {
            LogManager.error("CspPolicyClientV2", "Default policy was set in DB, so don't send stale");
            return false;
        }

        return bRet;
    }

    /**
     * An empty appId returns null without touching the cache. A fresh cached policy is returned
     * directly; otherwise the servers are asked, and if that fails the stale cached copy is
     * returned regardless of allowStale. For example, a stale cache plus failing servers returns
     * the stale copy, and getPolicy then sees isStale and tries mdc and shouldFetchStale.
     */
    private PolicyResult getPolicyWithFallback(String appId) {
        PolicyResult result = null;

        if (!appId.isEmpty()) {
            PolicyResult cachedPolicy = getCachedPolicy(appId);

            if (cachedPolicy == null || cachedPolicy.isStale()) {
                PolicyResult newPolicy = fetchFromServers(appId, cachedPolicy);

                if (newPolicy != null) {
                    LogManager.info("CspPolicyClientV2", "Returning fresh policy from server");
                    result = newPolicy;
                } else if (cachedPolicy != null) { // We are allowing stale
                    LogManager.info("CspPolicyClientV2",
                            "Returning expired policy from cache, as fetching from server failed, "
                                    + "based on allowStale property, caller of this method should handle");
                    result = cachedPolicy;
                }
            } else {
                LogManager.info("CspPolicyClientV2", "Returning non-expired policy from cache");
                result = cachedPolicy;
            }
        }

        return result;
    }

    /**
     * Reads through a new PolicyStore each call; null means no stored row for appId.
     */
    private PolicyResult getCachedPolicy(String appId) {
        PolicyStore policyStore = new PolicyStore(this.context);

        PolicyResult result = policyStore.loadPolicy(appId);

        if (result == null) {
            LogManager.error("CspPolicyClientV2", "unable to get policy data from cache" + appId);
        } else {
            LogManager.info("CspPolicyClientV2", String.format("Got policy from cache time=%s", result.getTimestamp()));
        }

        return result;
    }

    /**
     * Proceeds only when CoreAppIdChecker allows fallback for appId and lastError carries HTTP
     * status 404; no error or any other status returns null. A found policy has its etag blanked
     * before being stored under appId, so the next fetch for this app sends an empty If-None-Match
     * rather than another policy's etag.
     */
    private PolicyResult fallbackToMdc(String appId) {
        CoreAppIdChecker appIdChecker = new CoreAppIdChecker();

        if (!appIdChecker.canFallBackToMdc(appId) || appId.compareToIgnoreCase("") == 0) {
            LogManager.info("CspPolicyClientV2", "AppId " + appId + " should not fall back to mdc.");
            return null;
        }

        String statusCode = null;

        if (lastError != null) {
            statusCode = lastError.getAttribute("HTTPSTATUSCODE");
        }

        if (statusCode != null && statusCode.equalsIgnoreCase("404")) {
            LogManager.error("CspPolicyClientV2",
                    String.format("unable to get policy from cache/web for appid %s . so trying mdc now", appId));
            PolicyResult result = getPolicyWithFallback("");

            if (result != null) {
                LogManager.info("CspPolicyClientV2", "storing mdc policy for appId :" + appId);
                result.setEtag("");
                storePolicy(appId, result);
                return result;
            }
        }

        return null;
    }

    /**
     * Core app ids query the policy service with an empty app id. Other ids query the
     * orchestration service under their own id first; on a null list, SD_FAILED retries
     * orchestration with an empty id and SERVICE_NOT_PRESENT switches to the plain policy service
     * with an empty id. Any other outcome, including a non-null first list, repeats the same query
     * below and returns that second answer.
     */
    private ArrayList<String> getPolicyServers(String appId) {
        ServiceDiscoveryClient sdClient = new ServiceDiscoveryClient(this.context);
        String serviceName = ServerNames.SERVER_POLICY.toString();
        String serviceProfile = "get";
        String pppAppId = appId;

        CoreAppIdChecker appIdChecker = new CoreAppIdChecker();
        if (appIdChecker.isCoreAppId(pppAppId)) {
            pppAppId = "";
        } else {
            serviceName = ServerNames.SERVER_POLICY_ORCHESTRATION.toString();
            ArrayList<String> serverList = sdClient.getServerUrlList(pppAppId, serviceProfile, serviceName);

            if (serverList == null) {
                ErrorDetails err = sdClient.getErrorInfo();

                if (err != null) {
                    if (err.getAttribute("SD_FAILED") != null) {
                        LogManager.info("CspPolicyClientV2", "SD failed for point product appid " + appId
                                + "Trying fetching policy orchestration URL from CSP SD response.");

                        pppAppId = "";
                        serviceName = ServerNames.SERVER_POLICY_ORCHESTRATION.toString();
                    } else if (err.getAttribute("SERVICE_NOT_PRESENT") != null) {
                        LogManager.info("CspPolicyClientV2",
                                "policy orchestration service not configured for point product appid :" + appId);

                        pppAppId = "";
                        serviceName = ServerNames.SERVER_POLICY.toString();
                    }
                }
            }
        }

        return sdClient.getServerUrlList(pppAppId, serviceProfile, serviceName);
    }

    /**
     * Builds a result from the built-in default for appId, timestamped now and without an etag;
     * null when CoreAppIdChecker has no default. The result is not stored.
     */
    public PolicyResult getDefaultPolicy(String appId) {
        CoreAppIdChecker appIdChecker = new CoreAppIdChecker();
        PolicyData policyData = appIdChecker.getPolicyData(appId);

        if (policyData != null) {
            return new PolicyResult(appId, policyData.toJson(), policyData,
                    String.valueOf(DeviceUtils.getUnixTimeSeconds()));
        }

        return null;
    }

    /**
     * cache and cacheThenDefault never contact servers; cacheThenDefault then falls back to the
     * built-in default. Other lookups go cache, servers, mdc, then stale if allowed, then the
     * default only for cacheServerThenDefault, else null. Example: cacheServerThenDefault with a
     * stale cache, failing servers and allowStale false ends at getDefaultPolicy.
     */
    public PolicyResult getPolicy(String appId, PolicyLookup lookup) {
        PolicyResult result = null;

        // An invalid appId returns null without taking the lock; an existing lastError object is
        // reused, with only its type and message overwritten.
        if (!DatabaseSetup.isValidLength(appId)) {
            LogManager.error("CspPolicyClientV2", "appid is invalid");
            if (this.lastError == null) {
                this.lastError = new ErrorDetails();
            }

            this.lastError.setErrorType(CspErrorType.INVALID_INPUT);
            this.lastError.setMessage("appId is invalid");
        } else {
            // The finally block releases the lock on every early return and on exceptions thrown
            // by the network code.
            LOCK.lock();
            try {
                if (lookup == PolicyLookup.cache
                        || lookup == PolicyLookup.cacheThenDefault) {
                    LogManager.info("CspPolicyClientV2", "Loading policy from cache for appId: " + appId);
                    result = getCachedPolicy(appId);

                    if (result != null) {
                        if (!result.isStale()) {
                            LogManager.info("CspPolicyClientV2",
                                    "Policy fetch from cache successful. Returning non-stale policy.");
                            return result;
                        } else if (shouldFetchStale(appId, result)) {
                            LogManager.info("CspPolicyClientV2",
                                    "Policy fetch from cache successful. Returning stale policy.");
                            return result;
                        }
                    }

                    if (lookup == PolicyLookup.cacheThenDefault) {
                        LogManager.info("CspPolicyClientV2",
                                "filling default policy for appid " + appId + " as cacheThenDefault");
                        result = getDefaultPolicy(appId);
                        return result;
                    }

                    LogManager.info("CspPolicyClientV2", "Unable to get policy from cache, returning null.");
                    return null;
                }

                result = getPolicyWithFallback(appId);
                // Staleness covers the case where getPolicyWithFallback handed back an expired
                // cached copy after a failed fetch.
                if (result == null || result.isStale()) {
                    PolicyResult mdcPolicyResult = fallbackToMdc(appId);
                    // A fresh mdc policy replaces a stale cached one.
                    if (mdcPolicyResult != null && !mdcPolicyResult.isStale()) {
                        result = mdcPolicyResult;
                    } else {
                        // A stale cached result is kept over a stale mdc one; the mdc result fills
                        // in only when nothing else was found.
                        if (result == null) {
                            result = mdcPolicyResult;
                        }

                        if (result != null && shouldFetchStale(appId, result)) {
                            return result;
                        }

                        if (lookup == PolicyLookup.cacheServerThenDefault) {
                            LogManager.error("CspPolicyClientV2", "filling default policy for appid" + appId);
                            result = getDefaultPolicy(appId);
                        } else {
                            return null;
                        }
                    }

                }
            } finally {
                LOCK.unlock();
            }
        }

        return result;
    }

    /**
     * Collects app ids from the event store, staging store, policy store and the app state store's
     * keys into map keys, so duplicates collapse and the order is the map's iteration order. The
     * empty id is always included.
     */
    public ArrayList<String> getAppIds() {
        ArrayList<String> appIdList = new ArrayList<String>();

        HashMap<String, String> contextHash = new HashMap<String, String>();

        contextHash.put("", "");
        contextHash.put("", "");

        EventStore eventStore = new EventStore(this.context);
        ArrayList<String> appIds = eventStore.getUniqueApps();

        for (String appId : appIds) {
            contextHash.put(appId, appId);
        }

        appIds.clear();

        StagingEventStore staggingEventStore = new StagingEventStore(this.context);

        appIds = staggingEventStore.getUniqueAppIds();

        for (String appId : appIds) {
            contextHash.put(appId, appId);
        }

        appIds.clear();

        PolicyStore policyStore = new PolicyStore(this.context);

        appIds = policyStore.getAllAppIds();

        for (String appId : appIds) {
            contextHash.put(appId, appId);
        }

        HashMap<String, String> states = new HashMap<>();

        AppStateStore appStateStore = new AppStateStore(this.context);

        states = appStateStore.getAllStates();

        for (int i = 0; i < states.size(); i++) {
            contextHash.putAll(states);
        }

        for (String appId : contextHash.keySet()) {
            appIdList.add(appId);
        }

        return appIdList;
    }

    public ErrorDetails getError() {
        return this.lastError;
    }

    /**
     * Exceptions from getPolicy are logged and treated as null. For a found policy, the app's
     * default PolicyData, with id and version blanked, receives successive JSON loads: the mdc
     * policy for non-core apps, fetched with the same lookup, and then the app's own raw policy.
     * The log calls this merging. The result carries the app's timestamp and no etag, or is null
     * if the app's own JSON fails to load.
     */
    public PolicyResult getSerializedPolicy(String appId, PolicyLookup lookup) {
        PolicyResult pr = null;

        try {
            pr = getPolicy(appId, lookup);
        } catch (Exception ex) {
            LogManager.error("CspPolicyClientV2", "Exception in getSerializedPolicy" + ex.getMessage());
        }

        if (pr == null) {
            LogManager.error("CspPolicyClientV2", "unable to get rawpolicy");
        } else {
            CoreAppIdChecker appIdChecker = new CoreAppIdChecker();
            PolicyData pdata = appIdChecker.getPolicyData(appId);

            // Blanking here and again after the mdc load leaves id and version to whatever the
            // app's own policy sets.
            pdata.setPolicyId("");
            pdata.setPolicyVersion("");

            if (!appIdChecker.isCoreAppId(appId)) {
                LogManager.info("CspPolicyClientV2", "merging is required");

                try {
                    PolicyResult mdcPolicy = getPolicy("", lookup);

                    if (mdcPolicy == null) {
                        LogManager.error("CspPolicyClientV2", "mdc retrival failed");
                    } else {
                        pdata.loadFromJson(mdcPolicy.getRawPolicy());
                        pdata.setPolicyId("");
                        pdata.setPolicyVersion("");
                    }
                } catch (Exception ex) {
                    LogManager.error("CspPolicyClientV2", "Exception in getSerializedPolicy" + ex.getMessage());
                }
            }

            if (pdata.loadFromJson(pr.getRawPolicy())) {
                pr = new PolicyResult(appId, pdata.toJson(), pdata, pr.getTimestamp());
            } else {
                LogManager.error("CspPolicyClientV2", "unable to load rawpolicy " + pr.getRawPolicy());
                pr = null;
            }
        }

        return pr;
    }

    /**
     * Tries the cache first, which can return a stale copy when allowed, then cacheThenServer, and
     * throws when both return null. The two getPolicy calls take the lock separately, so another
     * thread may store a policy between them.
     */
    public String getRawPolicy(String appId) throws CspGeneralException {
        LogManager.info("CspPolicyClientV2", "trying only cache for appid = " + appId);
        PolicyResult policyResult = this.getPolicy(appId, PolicyLookup.cache);

        if (policyResult == null) {
            policyResult = this.getPolicy(appId, PolicyLookup.cacheThenServer);
        }

        if (policyResult == null) {
            throw new CspGeneralException("Unable to fetch Policy", "Unable to fetch Policy");
        }

        return policyResult.getRawPolicy();
    }
}
