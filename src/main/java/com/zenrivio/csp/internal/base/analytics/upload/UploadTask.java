/*
 * Uploads the stored analytics events of one app-id/event-type pair. uploadEvents resolves the
 * pair's policy and looks up discovery URLs for each pipe in it. It then reads the pair's events,
 * deletes the invalid ones, groups the rest by source id, and builds JSON and raw batches per
 * source. Each batch is posted to every resolved source, trying that source's endpoints in order
 * until one accepts it. The row ids of accepted batches are then deleted from the store. lastError
 * keeps the latest discovery or HTTP failure and is replaced by a fresh ErrorDetails after a
 * success.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.analytics.EventRecord;
import com.zenrivio.csp.internal.base.analytics.PolicyResolver;
import com.zenrivio.csp.internal.base.analytics.filter.SemanticsFilter;
import com.zenrivio.csp.internal.base.analytics.store.EventStore;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.errorexception.CspHttpException;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.errorexception.NetworkErrorFactory;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.request.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.constants.OpCode;
import com.zenrivio.csp.internal.constants.ResultHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadTask extends BaseComponent {
    private static final String TAG = UploadTask.class.getSimpleName();
    private Context context;
    private PolicyResolver policyStore;
    /**
     * Starts empty; resolveUrls and postBatch overwrite it on failure, and resolveUrls and
     * uploadEvents reset it after a success.
     */
    private ErrorDetails lastError;

    public ErrorDetails getLastError() {
        return lastError;
    }

    public UploadTask(Context context, PolicyResolver policyStore) {
        this.context = context;
        this.policyStore = policyStore;
        this.moduleName = "analyticsuploadtask";
        this.componentName = "scheduler";
        lastError = new ErrorDetails();
    }

    /**
     * For each source id, splits its events by format and appends the JSON batches from
     * UploadBatchBuilder, then the raw batches from EventUploader; events in any other format are
     * left out. Returns null when byDest is empty, and an empty list when no builder produced a
     * batch.
     */
    private ArrayList<UploadRequest> buildBatches(EventRecord event, EventConfig policy,
                                                  HashMap<String, ArrayList<AnalyticsEvent>> byDest) {
        ArrayList<UploadRequest> batches = null;
        if (byDest != null && !byDest.isEmpty()) {
            batches = new ArrayList<UploadRequest>();
            for (String sourceId : byDest.keySet()) {

                ArrayList<AnalyticsEvent> jsonEvents = new ArrayList<AnalyticsEvent>();
                ArrayList<AnalyticsEvent> rawEvents = new ArrayList<AnalyticsEvent>();

                ArrayList<AnalyticsEvent> temp = byDest.get(sourceId);
                for (AnalyticsEvent item : temp) {
                    if (item.getFormat() == EventFormat.raw) {
                        rawEvents.add(item);
                    } else if (item.getFormat() == EventFormat.json) {
                        jsonEvents.add(item);
                    }
                }

                UploadBatchBuilder jsonBuilder = createJsonBatchBuilder(context, policy, sourceId, event.getId(), event.getName());
                //convert it into json batches
                ArrayList<UploadRequest> jsonbatches = jsonBuilder.buildBatches(jsonEvents);
                if (jsonbatches != null && !jsonbatches.isEmpty()) {
                    batches.addAll(jsonbatches);
                }
                EventUploader rawBuilder = createRawBatchBuilder(context, policy, sourceId, event.getId(), event.getName());
                //convert it into raw batches
                ArrayList<UploadRequest> rawbatches = rawBuilder.buildBatches(rawEvents);
                if (rawbatches != null && !rawbatches.isEmpty()) {
                    batches.addAll(rawbatches);
                }
            }
        }
        return batches;
    }

    /**
     * Maps each pipe id to its discovery URL list, asking first with the app id and then with an
     * empty app id; pipes with no URLs are left out. Example: for pipes a and b where only a
     * resolves, the result is {a: urls}, and lastError is reset because the map is not empty. If
     * none resolve, an empty map is returned and lastError holds the last fetcher error. Null is
     * returned for a null or empty pipe list.
     */
    private HashMap<String, ArrayList<String>> resolveUrls(EventRecord app, ArrayList<String> pipeList) {
        HashMap<String, ArrayList<String>> result = null;
        if (pipeList != null && !pipeList.isEmpty()) {
            result = new HashMap<String, ArrayList<String>>();
            for (String sourceId : pipeList) {
                ServiceDiscoveryClient fetcher = createUrlFetcher(context);
                ArrayList<String> endpoints = fetcher.getServerUrlList(app.getId(), OpCode.GET.getValue(), sourceId);
                if (endpoints == null || endpoints.isEmpty()) {
                    lastError = fetcher.getErrorInfo();
                    //retry without an app id
                    endpoints = fetcher.getServerUrlList("", OpCode.GET.getValue(), sourceId);
                }
                if (endpoints != null && !endpoints.isEmpty()) {
                    result.put(sourceId, endpoints);
                } else {
                    lastError = fetcher.getErrorInfo();
                }
            }
            if (!result.isEmpty()) {
                lastError = new ErrorDetails();
            }
        }
        return result;
    }

    private void deleteEvents(ArrayList<String> events) {
        EventStore store = new EventStore(context);
        store.deleteEvents(events);
    }

    /**
     * Tries the endpoints in order, skipping null, empty or "null" entries, and returns true at
     * the first post that does not throw CspHttpException. A failure records lastError from the
     * response, when there is one, and moves on to the next endpoint. Returns false if no endpoint
     * accepts the batch.
     */
    private boolean postBatch(String sourceId, ArrayList<String> endpoints,
                              UploadRequest batch) {
        for (String homeUrl : endpoints) {
            if (homeUrl == null || homeUrl.isEmpty() || homeUrl.equalsIgnoreCase("null")) {
                continue;
            }
            CspHttpClient rest = createRestClient(context, batch.getAppId(), sourceId);
            rest.setParent(this);
            try {
                HashMap<String, String> headers = batch.getHeaders();
                if (headers != null) {
                    for (String header : headers.keySet()) {
                        rest.addHeader(header, headers.get(header));
                    }
                }

                // Tracking is enabled only for the event type instru with an empty app id, with
                // the event type compared ignoring case.
                if (batch.getEventType().equalsIgnoreCase("instru") && batch.getAppId().equalsIgnoreCase("")) {
                    rest.enableTracking();
                }
                // The path segment is joined to the discovery URL by plain concatenation, so any
                // separator must already end the URL.
                homeUrl += "PostAnalyticsData";
                rest.post(homeUrl, batch.getEndpoint(), batch.getContentType(), batch.getAppId());

                LogManager.info(TAG, "Successfully uploaded telemetry record to server");
                return true;
            } catch (CspHttpException e) {
                if (rest.getResponse() != null) {
                    lastError = NetworkErrorFactory.fromNetworkResponse(rest.getResponse(), batch.getAppId(), sourceId);
                }
                LogManager.error(TAG, String.format("REST call failed, %s", e.getMessage()));
            }
        }
        return false;
    }

    public CspHttpClient createRestClient(Context context, String appId, String sourceId) {
        return new CspHttpClient(context, appId, sourceId);
    }

    /**
     * Groups the rows by source id, dropping rows whose format is unknown or that
     * SemanticsFilter.shouldSkip rejects; those rows are deleted from the store at once, before
     * any upload. If every row is invalid, the map is empty and uploadEvents stops. Returns null
     * for a null or empty list.
     */
    private HashMap<String, ArrayList<AnalyticsEvent>> groupValidEvents(ArrayList<AnalyticsEvent> events) {
        HashMap<String, ArrayList<AnalyticsEvent>> result = null;
        if (events != null && !events.isEmpty()) {
            ArrayList<String> invalidEventIds = new ArrayList<String>();
            SemanticsFilter evtValidator = createEventValidator();
            result = new HashMap<String, ArrayList<AnalyticsEvent>>();
            for (AnalyticsEvent row : events) {
                if (row.getFormat() == EventFormat.unknown || evtValidator.shouldSkip(row)) {
                    invalidEventIds.add(row.getComponent());
                    LogManager.error(TAG, String.format("INvalid event with rowid:%s detected.smarking it for deletion", String.valueOf(row.getComponent())));
                    continue;
                }
                String sourceId = row.getSourceId();
                if (result.containsKey(sourceId)) {
                    ArrayList<AnalyticsEvent> tempList = result.get(sourceId);
                    tempList.add(row);
                } else {
                    ArrayList<AnalyticsEvent> tempList = new ArrayList<AnalyticsEvent>();
                    tempList.add(row);
                    result.put(sourceId, tempList);
                }
            }
            if (invalidEventIds.size() > 0) {
                EventStore store = createEventDb(context);

                store.deleteEvents(invalidEventIds);
            }
        }
        return result;
    }


    /***
     *
     * @param event
     * @return true if any event was sent as a part of this run
     */
    public ResultHolder<Boolean> uploadEvents(EventRecord event) {
        // Returns a holder whose value is true when any rows were uploaded and whose flag is true
        // when every built batch was uploaded. If the policy, the URLs, the events or the batches
        // cannot be obtained, the holder is returned as constructed. The record must not be null,
        // since its id is read at once.
        lastError = getLastError();
        ResultHolder<Boolean> status = new ResultHolder<Boolean>();
        if (DataUtils2.isNonBlank(event.getId()) && DataUtils2.isNonBlank(event.getName())) {
            LogManager.info(TAG, String.format("starting upload for appid:%s eventtype:%s", event.getId(), event.getName()));
            EventConfig policy = policyStore.resolve(event.getId(), event.getName());
            if (policy == null) {
                LogManager.error(TAG, String.format("Failed to get policy for appid:%s eventtype:%s", event.getId(), event.getName()));
            } else {
                HashMap<String, ArrayList<String>> sourceIdtoEndpoints = resolveUrls(event, policy.getPipeList());
                if (sourceIdtoEndpoints == null || sourceIdtoEndpoints.isEmpty()) {
                    LogManager.error(TAG, String.format("Failed to get sd urls for appid:%s eventtype:%s", event.getId(), event.getName()));
                } else {
                    EventStore db = createEventDb(context);
                    ArrayList<AnalyticsEvent> pendingEvents = db.getEventsForAppIdAndEventType(event.getId(), event.getName());
                    if (pendingEvents == null || pendingEvents.isEmpty()) {
                        LogManager.error(TAG, String.format("Failed to get events from db for appid:%s eventtype:%s", event.getId(), event.getName()));
                    } else {
                        HashMap<String, ArrayList<AnalyticsEvent>> byDest = groupValidEvents(pendingEvents);
                        if (byDest == null || byDest.isEmpty()) {
                            LogManager.error(TAG, String.format("Failed to convert events to sourceidtoevents for appid:%s eventtype:%s", event.getId(), event.getName()));
                        } else {
                            ArrayList<UploadRequest> batches = buildBatches(event, policy, byDest);
                            if (batches == null || batches.isEmpty()) {
                                LogManager.error(TAG, String.format("Failed to create batch for appid:%s eventtype:%s", event.getId(), event.getName()));
                            } else {
                                int batchcount = 0;
                                ArrayList<String> allRowIds = new ArrayList<String>();
                                // Batches are posted in order, and a batch counts as uploaded when
                                // any source accepts it; every batch goes to every resolved
                                // source, not only the one it was built for.
                                for (UploadRequest currbatch : batches) {
                                    boolean batchuploadstatus = false;
                                    //loop on all known dest
                                    for (String sourceId : sourceIdtoEndpoints.keySet()) {
                                        boolean batchstatus = postBatch(
                                                sourceId, sourceIdtoEndpoints.get(sourceId), currbatch);

                                        if (batchstatus) {
                                            batchuploadstatus = true;
                                            lastError = new ErrorDetails();
                                        }
                                    }
                                    if (!batchuploadstatus) {
                                        LogManager.error(TAG, String.format("Failed to post events for appid:%s eventtype:%s", event.getId(), event.getName()));
                                        // The first batch that no source accepts ends the loop, so
                                        // later batches are not tried and their rows stay stored
                                        // for a later run.
                                        break;
                                    } else {
                                        lastError = new ErrorDetails();
                                        //the batch was uploaded to at least one destination
                                        allRowIds.addAll(currbatch.getRowIds());
                                        batchcount++;
                                    }
                                }
                                // Example: with three batches where the second fails, batchcount
                                // is 1, the value is true, the flag is false, and only the first
                                // batch's rows are deleted; if the first batch fails, the value is
                                // false and nothing is deleted.
                                status.setValue(allRowIds.size() > 0);
                                status.setFlag(!(batchcount != batches.size()));
                                deleteEvents(allRowIds);
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    public EventStore createEventDb(Context context) {
        return new EventStore(context);
    }

    /**
     * The create methods are public factories that a subclass can override to supply other
     * collaborators.
     */
    public UploadBatchBuilder createJsonBatchBuilder(Context context, EventConfig policy, String destinationId, String appId, String eventType) {
        return new UploadBatchBuilder(context, policy, destinationId, appId, eventType);
    }

    public EventUploader createRawBatchBuilder(Context context, EventConfig policy, String pipe, String appId, String eventType) {
        return new EventUploader(context, policy, pipe, appId, eventType);
    }

    public ServiceDiscoveryClient createUrlFetcher(Context context) {
        return new ServiceDiscoveryClient(context);
    }

    public SemanticsFilter createEventValidator() {
        return new SemanticsFilter();
    }
}
