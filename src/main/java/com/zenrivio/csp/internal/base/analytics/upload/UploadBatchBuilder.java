/*
 * Turns a list of analytics events for one app id, event type and source id into JSON
 * UploadRequest batches whose summed event sizes stay within the policy's getRetry() value. It
 * fetches the client id once, builds a shared header map and a single UploadPayload holding the
 * device fields, then appends events to that payload. addBatch closes a batch whenever the next
 * event would overflow it. Non-JSON and null events are skipped. The result is null when the input
 * is empty, when the app id or event type is blank, or when no client id is available.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

import android.content.Context;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.enrollment.basic.BasicEnrollment;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadBatchBuilder {
    private final String TAG = EventUploader.class.getSimpleName();
    Context context;
    EventConfig policy;
    String sourceId;
    String appId;
    String eventType;

    public UploadBatchBuilder(Context context, EventConfig policy, String sourceId, String appId, String eventType) {
        this.context = context;
        this.policy = policy;
        this.sourceId = sourceId;
        this.appId = appId;
        this.eventType = eventType;
    }

    /**
     * Copies the header map and the row ids into the new request, so neither the shared map nor
     * the row list that buildBatches clears afterwards can change batches already added. The
     * event-count header is written into the shared map before the copy, so each batch carries its
     * own count.
     */
    private void addBatch(HashMap<String, String> headers, ArrayList<String> rowIds, String builtJson, ArrayList<UploadRequest> batches) {
        UploadRequest batch = newBatch();
        batch.setAppId(this.appId);
        batch.setEventType(this.eventType);
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put("event-count", String.valueOf(rowIds.size()));
        headers.put("csp-eventformat", "json");
        // each batch keeps its own copy so later batches do not overwrite its event count
        batch.setHeaders(new HashMap<String, String>(headers));
        // The serialized payload JSON is stored here; UploadTask passes it to CspHttpClient.post
        // together with the URL.
        batch.setEndpoint(builtJson);
        ArrayList<String> tempRowIds = new ArrayList<String>();
        batch.setRowIds(rowIds != null ? new ArrayList<String>(rowIds) : tempRowIds);
        batch.setContentType("application/json");
        batches.add(batch);
    }

    public UploadRequest newBatch() {
        return new UploadRequest();
    }

    public BasicEnrollment createDeviceIdProvider(Context context, String wsArgusUrl, Boolean isShared) {
        return new BasicEnrollment(context, "", true);
    }

    public ArrayList<UploadRequest> buildBatches(ArrayList<AnalyticsEvent> events) {
        ArrayList<UploadRequest> batches = null;
        if (events != null && !events.isEmpty()
                && DataUtils2.isNonBlank(appId) && DataUtils2.isNonBlank(eventType)) {
            BasicEnrollment dummy = createDeviceIdProvider(context, "", true);
            String mCompositeHardwareID = dummy.getClientId();
            if (!DataUtils2.isNonBlank(mCompositeHardwareID)) {
                LogManager.error(TAG, "Device id could not be fetched for setting to event upload header");
            } else {
                batches = new ArrayList<UploadRequest>();
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("CSP-EventType", eventType);
                // The sourceid header is added only when the policy's queue list names it,
                // compared ignoring case.
                if (policy.getQueueList() != null && !policy.getQueueList().isEmpty()) {
                    for (String required : policy.getQueueList()) {
                        if ("sourceid".equalsIgnoreCase(required)) {
                            headers.put("sourceid", sourceId);
                            break;
                        }
                    }
                }

                UploadPayload payload = newEventPayload();
                payload.setAffId("0");
                payload.setAppId(appId);
                payload.setClientId(mCompositeHardwareID);
                payload.setCollectionLogSize("0");
                payload.setCulture(DeviceUtils.getLocale());
                payload.setDeviceOs(DeviceUtils.getPlatformName());
                payload.setDeviceType(DeviceUtils.getDeviceType(context));
                payload.setEventLogSize("0");
                payload.setSwId(DeviceUtils.getHashedDeviceId(context));
                payload.setHwId(DeviceUtils.getCompositeDeviceId(context));

                // These times are taken once per call, so every batch from the same call carries
                // the same values.
                payload.setTimestamp(DeviceUtils.getUnixTimeString());

                payload.setCspEvtuplTime(String.valueOf(DeviceUtils.getTimestampWithOffset()));


                payload.setInitiator("");
                payload.setPolicyId(policy.getName());
                ArrayList<String> rowIds = new ArrayList<String>();
                int currentBatchSize = 0;
                for (AnalyticsEvent curr : events) {
                    if (curr == null || curr.getFormat() != EventFormat.json) {
                        continue;
                    }
                    long currentEventSize = curr.getSize();
                    // A batch closes only when it already holds an event and the next one would
                    // push it past the cap. Example with cap 100 and sizes 60, 50, 30: the 60
                    // forms the first batch, and the 50 and 30 (sum 80) form the second; a single
                    // event above 100 still gets a batch of its own.
                    if (currentBatchSize > 0 && currentBatchSize + currentEventSize
                            > policy.getRetry()) {
                        //close current batch and start the next
                        String builtJson = payload.toJson().toString();
                        addBatch(headers, rowIds, builtJson, batches);

                        rowIds.clear();
                        // Only the event list is reset; the other payload fields carry over to the
                        // next batch.
                        payload.setEvents(new ArrayList<AnalyticsEvent>());
                        currentBatchSize = 0;
                    }
                    rowIds.add(curr.getComponent());
                    payload.addEvent(curr);
                    currentBatchSize += currentEventSize;
                }
                // Sends the remaining events; with no JSON events at all the result is an empty
                // list, not null.
                if (!rowIds.isEmpty()) {
                    String builtJson = payload.toJson().toString();
                    addBatch(headers, rowIds, builtJson, batches);
                }
            }
        }
        return batches;
    }

    public UploadPayload newEventPayload() {
        return new UploadPayload();
    }
}
